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
    private val deadLetterCountDelegate: State<Int>,
    private val pendingSyncCountDelegate: State<Int>,
    private val undeliveredReminderCountDelegate: State<Int>,
    private val deferredReminderCountDelegate: State<Int>,
    private val showClearDeadLetterDialogDelegate: MutableState<Boolean>,
    private val context: Context,
    private val weatherDelegate: State<String>,
    private val detailTodoIdDelegate: MutableState<Long?>,
    private val showCompletedDelegate: MutableState<Boolean>,
    private val uiStateDelegate: State<TodoUiState>,
    private val exactAlarmGrantedDelegate: MutableState<Boolean>,
    private val itemToEditDelegate: MutableState<TodoItem?>,
    private val itemToDeleteDelegate: MutableState<TodoItem?>,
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
            TodoDashboardPullToRefreshContent(deadLetterCountDelegate, pendingSyncCountDelegate, undeliveredReminderCountDelegate, deferredReminderCountDelegate,
                viewModel, showClearDeadLetterDialogDelegate, context, weatherDelegate,
                detailTodoIdDelegate, showCompletedDelegate, uiStateDelegate,
                exactAlarmGrantedDelegate, itemToEditDelegate, itemToDeleteDelegate)(this)
        }
    }
}
