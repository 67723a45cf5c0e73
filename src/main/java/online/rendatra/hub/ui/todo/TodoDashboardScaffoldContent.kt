package online.rendatra.hub.ui.todo

import android.content.Context
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import online.rendatra.hub.data.model.TodoItem

// Scaffold 内容: 带下拉刷新的 PullToRefreshBox, 内部为 TodoDashboardPullToRefreshContent.
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
internal class TodoDashboardScaffoldContent(
    private val isRefreshing: Boolean,
    private val viewModel: TodoViewModel,
    private val deadLetterCount: State<Int>,
    private val pendingSyncCount: State<Int>,
    private val undeliveredReminderCount: State<Int>,
    private val deferredReminderCount: State<Int>,
    private val showClearDeadLetterDialog: MutableState<Boolean>,
    private val context: Context,
    private val weather: State<String>,
    private val detailTodoId: MutableState<Long?>,
    private val showCompleted: MutableState<Boolean>,
    private val uiState: State<TodoUiState>,
    private val exactAlarmGranted: MutableState<Boolean>,
    private val itemToEdit: MutableState<TodoItem?>,
    private val itemToDelete: MutableState<TodoItem?>,
) {
    @Composable
    operator fun invoke(
        paddingValues: PaddingValues,
    ) {
        // The refresh lambda captures viewModel, so it is replaced only when a different view
        // model instance arrives.
        val onRefresh = remember(viewModel) { { viewModel.loadTodosFast(true) } }
        PullToRefreshBox(
            isRefreshing = isRefreshing,
            onRefresh = onRefresh,
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues = paddingValues),
        ) {
            TodoDashboardPullToRefreshContent(deadLetterCount, pendingSyncCount, undeliveredReminderCount, deferredReminderCount,
                viewModel, showClearDeadLetterDialog, context, weather,
                detailTodoId, showCompleted, uiState,
                exactAlarmGranted, itemToEdit, itemToDelete)(this)
        }
    }
}
