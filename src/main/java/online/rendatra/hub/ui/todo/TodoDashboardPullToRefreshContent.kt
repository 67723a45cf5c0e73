package online.rendatra.hub.ui.todo

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import online.rendatra.hub.core.notification.TodoNotificationHelper
import online.rendatra.hub.core.util.AutoStartHelper
import online.rendatra.hub.data.model.TodoItem

/**
 * Implementing the function type lets an instance be passed wherever BoxScope content is expected.
 * Every field is a state holder, so values are read when composition runs, not fixed at
 * construction.
 */
internal class TodoDashboardPullToRefreshContent(
    /** 离线失败消息量 */
    private val deadLetterCount: State<Int>,
    /** 待同步消息量 */
    private val pendingSyncCount: State<Int>,
    /** 未送达提醒量 */
    private val undeliveredReminderCount: State<Int>,
    /** 延后提醒量 */
    private val deferredReminderCount: State<Int>,
    /** 待办视图模型 */
    private val viewModel: TodoViewModel,
    /** 清空离线发送失败消息弹窗开关 */
    private val showClearDeadLetterDialog: MutableState<Boolean>,
    /** 上下文 */
    private val context: Context,
    /** 天气信息 */
    private val weather: State<String>,
    /** 正在查看详情的待办 ID */
    private val detailTodoId: MutableState<Long?>,
    /** 已完成分组展开状态 */
    private val showCompleted: MutableState<Boolean>,
    /** 待办界面状态 */
    private val uiState: State<TodoUiState>,
    /** 精确闹钟授权状态 */
    private val exactAlarmGranted: MutableState<Boolean>,
    /** 正在编辑的待办项 */
    private val itemToEdit: MutableState<TodoItem?>,
    /** 正在删除的待办项 */
    private val itemToDelete: MutableState<TodoItem?>
) {

    /** 渲染下拉刷新内容。 */
    @Composable
    operator fun invoke(boxScope: BoxScope) {
        when (val state = uiState.value) {
            is TodoUiState.Loading -> with(boxScope) {
                // Only this branch needs with(boxScope), because align is a BoxScope modifier. The
                // other branches fill the whole box instead.
                CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
            }
            is TodoUiState.Error -> {
                // The column scrolls vertically even when the error text is short, so the
                // surrounding pull gesture still has a scrollable child to drag.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = state.message,
                        color = MaterialTheme.colorScheme.error
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    // Retry calls loadTodosFast straight from the button, so it does not wait for
                    // a pull gesture.
                    Button(onClick = { viewModel.loadTodosFast() }) {
                        RetryButtonLabel()
                    }
                }
            }
            is TodoUiState.Success -> {
                // An empty list gets its own plain scrolling layout, so the banners, date and
                // weather still show without building a LazyColumn.
                if (state.todos.isEmpty()) {
                    // SpaceBetween keeps the banner and date block at the top, while the weighted
                    // Box below takes up the remaining height.
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(16.dp)
                            .verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.SpaceBetween
                    ) {
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            DashboardBanners(
                                deadLetterCount = deadLetterCount.value,
                                exactAlarmGranted = exactAlarmGranted.value,
                                pendingSyncCount = pendingSyncCount.value,
                                undeliveredReminderCount = undeliveredReminderCount.value,
                                deferredReminderCount = deferredReminderCount.value,
                                onRetryDeadLetters = { viewModel.retryDeadLetters() },
                                onClearDeadLetters = { showClearDeadLetterDialog.value = true },
                                onOpenExactAlarmSetting = { AutoStartHelper.openExactAlarmSetting(context) },
                                onOpenNotificationSetting = { AutoStartHelper.openAppNotificationSettings(context) },
                                onClearUndeliveredReminders = {
                                    TodoNotificationHelper.clearUndeliveredReminders(context)
                                }
                            )
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    text = viewModel.todayDate,
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontWeight = FontWeight.Medium
                                )
                                // The weather chip appears only when the weather text is not
                                // blank. Tapping it calls loadWeather(true).
                                if (weather.value.isNotBlank()) {
                                    SuggestionChip(
                                        onClick = { viewModel.loadWeather(true) },
                                        label = todoDashboardWeatherLabel(weather),
                                        icon = todoDashboardChipIcon()
                                    )
                                }
                            }
                        }
                        // weight(1f) gives this Box all the height left under the header, so the
                        // placeholder text sits centred in the free space rather than on the whole
                        // screen.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = "暂无待办任务",
                                style = MaterialTheme.typography.bodyLarge,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                } else {
                    val (undone, done) = remember(state.todos) {
                        val undoneList = mutableListOf<TodoItem>()
                        val doneList = mutableListOf<TodoItem>()
                        state.todos.forEach { todo ->
                            if (!todo.done) undoneList.add(todo) else doneList.add(todo)
                        }
                        undoneList to doneList
                    }
                    // Items go in a fixed order: the date and weather header, the undone cards,
                    // then the completed toggle and the done cards if there are any.
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // The headers use fixed string keys while cards are keyed by their ids, so
                        // header keys cannot clash with card keys. Both card groups share the id
                        // key space, so ids must be unique across the whole list, because
                        // LazyColumn rejects duplicate keys.
                        item(key = "header_date_weather") {
                            with(TodoDashboardHeaderContent(
                                viewModel = viewModel,
                                showClearDeadLetterDialog = showClearDeadLetterDialog,
                                context = context,
                                deadLetterCount = deadLetterCount,
                                exactAlarmGranted = exactAlarmGranted,
                                pendingSyncCount = pendingSyncCount,
                                undeliveredReminderCount = undeliveredReminderCount,
                                deferredReminderCount = deferredReminderCount,
                                weather = weather
                            )) { Content() }
                        }
                        items(undone.size, key = { undone[it].id }) { index ->
                            UndoneTodoItemContent(undone, viewModel, detailTodoId, itemToEdit, itemToDelete)(this, index)
                        }
                        if (done.isNotEmpty()) {
                            CompletedTodosSection(showCompleted = showCompleted, completedTodos = done)
                            // Reading showCompleted.value inside the LazyColumn builder rebuilds
                            // the item set when it flips. When collapsed, the done cards are left
                            // out but the toggle header stays.
                            if (showCompleted.value) {
                                items(done.size, key = { done[it].id }) { index ->
                                    DoneTodoItemContent(done, viewModel, detailTodoId, itemToEdit, itemToDelete)(this, index)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
