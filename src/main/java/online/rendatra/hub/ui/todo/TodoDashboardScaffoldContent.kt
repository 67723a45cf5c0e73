package online.rendatra.hub.ui.todo

import android.content.Context
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import online.rendatra.hub.data.model.TodoItem

// Scaffold 内容: 带下拉刷新的 PullToRefreshBox, 内部为 TodoDashboardBody.
internal class TodoDashboardScaffoldContent(
    private val isRefreshing: Boolean,
    private val viewModel: TodoViewModel,
    private val deadLetterCountDelegate: State<Int>,
    private val pendingSyncCountDelegate: State<Int>,
    private val undeliveredReminderCountDelegate: State<Int>,
    private val deferredReminderCountDelegate: State<Int>,
    private val showClearDeadLetterDialogDelegate: MutableState<Boolean>,
    private val context: Context,
    private val weatherDelegate: State<String?>,
    private val detailTodoIdDelegate: MutableState<Long?>,
    private val showCompletedDelegate: MutableState<Boolean>,
    private val uiStateDelegate: State<TodoUiState>,
    private val exactAlarmGrantedDelegate: MutableState<Boolean>,
    private val itemToEditDelegate: MutableState<TodoItem?>,
    private val itemToDeleteDelegate: MutableState<TodoItem?>,
) : Function3<PaddingValues, Composer, Int, Unit> {
    override operator fun invoke(
        paddingValues: PaddingValues,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(
            composer,
            "C173@7801L49,177@7964L12168,171@7718L12414:TodoDashboardScreen.kt#1qbuew",
        )
        // Only paddingValues needs a verdict; its bits sit under 0x6.
        var dirty = changed
        // If the caller left it undecided, the composer compares it: 0x4 means changed and 0x2
        // means unchanged.
        if ((changed and 0x6) == 0) {
            dirty = changed or (if (composer.changed(paddingValues)) 0x4 else 0x2)
        }
        // Example: changed = 0x10 with unchanged padding gives dirty 0x12, so the content is
        // skipped while the composer is skipping. With changed = 0 the dirty value is only 0x2 or
        // 0x4, which never matches 0x12, so the content always runs.
        if (dirty and 0x13 == 0x12 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -614253065,
                    dirty,
                    -1,
                    "online.rendatra.hub.ui.todo.TodoDashboardScreen.<anonymous> (TodoDashboardScreen.kt:171)",
                )
            }
            composer.startReplaceGroup(-480271628)
            sourceInformation(composer, "CC(remember):TodoDashboardScreen.kt#9igjgp")
            // The refresh lambda captures viewModel, so it is replaced only when a different view
            // model instance arrives.
            val tmpCachedValue = composer.changedInstance(viewModel)
            val tmpCachedValue_1 = composer.rememberedValue()
            val `onRefresh$iv`: Function0<Unit>
            // On the first composition the slot is Composer.Empty, so the lambda is created and
            // stored.
            if (tmpCachedValue || tmpCachedValue_1 === Composer.Empty) {
                val tmpValue_0: Function0<Unit> = { viewModel.loadTodosFast(true) }
                composer.updateRememberedValue(tmpValue_0)
                `onRefresh$iv` = tmpValue_0
            } else {
                `onRefresh$iv` = tmpCachedValue_1 as Function0<Unit>
            }

            composer.endReplaceGroup()
            PullToRefreshBox(
                isRefreshing = isRefreshing,
                onRefresh = `onRefresh$iv`,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues = paddingValues),
                state = null,
                contentAlignment = null,
                indicator = null,
                content = rememberComposableLambda(588232273, true, TodoDashboardBody(deadLetterCountDelegate, pendingSyncCountDelegate, undeliveredReminderCountDelegate, deferredReminderCountDelegate,
                    viewModel, showClearDeadLetterDialogDelegate, context, weatherDelegate,
                    detailTodoIdDelegate, showCompletedDelegate, uiStateDelegate,
                    exactAlarmGrantedDelegate, itemToEditDelegate, itemToDeleteDelegate), composer, 54),
                composer,
                1572864,
                56,
            )
            // This ends the trace started under the same isTraceInProgress check.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
