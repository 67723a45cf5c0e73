package online.rendatra.hub.core.notification

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import online.rendatra.hub.core.database.TodoDao
import online.rendatra.hub.core.database.TodoEntity
import online.rendatra.hub.core.database.toDomain
import online.rendatra.hub.core.util.DateTimeUtils
import online.rendatra.hub.data.model.stripSyncTag
import online.rendatra.hub.data.repository.TodoRepository

/**
 * Hilt fills the injected fields during super.onCreate, so they must not be touched before that
 * call returns.
 */
@AndroidEntryPoint(ComponentActivity::class)
class TodoAlertActivity : Hilt_TodoAlertActivity() {

    /**
     * Backed by Compose state so that new values set from onNewIntent recompose the screen; -1
     * means no id has been received, and both companion lookups treat it as "no id".
     */
    private var currentTodoId: Long by mutableLongStateOf(-1L)
        private set
    /**
     * This default is kept whenever the intent carries no title or a blank one.
     */
    private var currentTitle: String by mutableStateOf("紧急待办任务")
        private set
    private var currentDesc: String by mutableStateOf("")
        private set
    private var currentDueDate: String? by mutableStateOf(null)
        private set

    @Inject
    lateinit var alarmScheduler: TodoAlarmScheduler

    @Inject
    lateinit var todoDao: TodoDao

    @Inject
    lateinit var todoRepository: TodoRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The window flags are applied before any content so the alert can appear above the
        // keyguard and wake the screen.
        setupLockScreenFlags()

        // The state must be filled before the coroutine reads currentTodoId; otherwise the check
        // would see -1, return false and close the alert at once.
        updateStateFromIntent(intent)
        lifecycleScope.launch {
            val isStillActive = withContext(Dispatchers.IO) {
                isTodoStillActiveForAlert(todoDao, currentTodoId)
            }
            if (!isStillActive) {
                TodoNotificationHelper.cancelNotification(this@TodoAlertActivity, currentTodoId)
                alarmScheduler.cancelAllForTodo(currentTodoId)
                UrgentAlarmPlayer.stopIfActiveFor(currentTodoId)
                // The IO read can finish after the user has already pressed a button, so finish is
                // only called on a live activity.
                if (!isFinishing && !isDestroyed) {
                    finish()
                }
            } else if (!isFinishing && !isDestroyed) {
                // The trailing lambda given to the player finishes the activity, with the same
                // guard in case it runs after the activity has already ended.
                UrgentAlarmPlayer.start(this@TodoAlertActivity, UrgentAlarmPlayer.DEFAULT_TIMEOUT_SECONDS, currentTodoId) {
                    if (!isFinishing && !isDestroyed) {
                        finish()
                    }
                }
            }
        }

        setContent {
            MaterialTheme {
                TodoAlertScreen(
                    title = currentTitle,
                    desc = currentDesc,
                    dueDate = currentDueDate,
                    todoId = currentTodoId,
                    onMarkDone = {
                        val capturedTodoId = currentTodoId
                        lifecycleScope.launch {
                            try {
                                // This can return a different row than capturedTodoId when the id
                                // lookup fails and the title and due-date fallback matches.
                                val todo = findActiveTodoForAlert(
                                    todoDao = todoDao,
                                    targetId = capturedTodoId,
                                    expectedTitle = currentTitle,
                                    expectedDueDate = currentDueDate
                                )

                                if (todo == null) {
                                    UrgentAlarmPlayer.stopIfActiveFor(capturedTodoId)
                                    TodoNotificationHelper.cancelNotification(this@TodoAlertActivity, capturedTodoId)
                                    alarmScheduler.cancelAllForTodo(capturedTodoId)
                                    Toast.makeText(this@TodoAlertActivity, "待办已完成或不存在", Toast.LENGTH_SHORT).show()
                                } else {
                                    val result = todoRepository.toggleTaskDone(todo.toDomain())
                                    if (result.isFailure) {
                                        Log.e("TodoAlertActivity", "Failed to mark todo ${todo.id} complete", result.exceptionOrNull())
                                        Toast.makeText(
                                            this@TodoAlertActivity,
                                            "标记完成失败: ${result.exceptionOrNull()?.localizedMessage ?: "请重试"}",
                                            Toast.LENGTH_SHORT
                                        ).show()
                                        // On failure nothing is cancelled and the activity stays
                                        // open, so the user can press again.
                                        return@launch
                                    }

                                    UrgentAlarmPlayer.stopIfActiveFor(capturedTodoId)
                                    TodoNotificationHelper.cancelNotification(this@TodoAlertActivity, capturedTodoId)
                                    alarmScheduler.cancelAllForTodo(capturedTodoId)

                                    // Example: the alert is for id 42, which no longer exists, and
                                    // the fallback matched id 57 with the same title and due date;
                                    // both 42 and 57 are then cleaned up.
                                    if (todo.id != capturedTodoId) {
                                        UrgentAlarmPlayer.stopIfActiveFor(todo.id)
                                        TodoNotificationHelper.cancelNotification(this@TodoAlertActivity, todo.id)
                                        alarmScheduler.cancelAllForTodo(todo.id)
                                    }
                                }
                            } catch (e: Exception) {
                                // Any exception from the lookup, the toggle or the cleanup lands
                                // here and keeps the activity open.
                                Log.e("TodoAlertActivity", "Error marking todo $capturedTodoId complete", e)
                                Toast.makeText(
                                    this@TodoAlertActivity,
                                    "更新待办状态失败: ${e.localizedMessage ?: "请重试"}",
                                    Toast.LENGTH_SHORT
                                ).show()
                                return@launch
                            }
                            // Reached only after the not-found branch or a successful toggle.
                            finish()
                        }
                    },
                    onSnooze = {

                        val mTodoId = currentTodoId
                        val mTitle = currentTitle
                        val mDesc = currentDesc
                        val mDueDate = currentDueDate
                        UrgentAlarmPlayer.stopIfActiveFor(mTodoId)
                        TodoNotificationHelper.cancelNotification(this@TodoAlertActivity, mTodoId)

                        alarmScheduler.scheduleSnooze(
                            todoId = mTodoId,
                            title = mTitle,
                            description = mDesc,
                            dueDate = mDueDate,
                            snoozeMinutes = 10,
                            isUrgent = true
                        )
                        finish()
                    },
                    onClose = {
                        val closingTodoId = currentTodoId
                        UrgentAlarmPlayer.stopIfActiveFor(closingTodoId)
                        TodoNotificationHelper.cancelNotification(this@TodoAlertActivity, closingTodoId)
                        finish()
                    }
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later reads of intent return the newest extras.
        setIntent(intent)
        setupLockScreenFlags()
        // Read before updateStateFromIntent overwrites it.
        val previousTodoId = currentTodoId
        val incomingTodoId = intent.getLongExtra(TodoNotificationHelper.EXTRA_TODO_ID, -1L)
        // Example: the alert shows 42 and an intent for 57 arrives, so 42's notification is
        // cancelled. If either side is -1, or both are 42, nothing is cancelled.
        if (previousTodoId != -1L && incomingTodoId != -1L && previousTodoId != incomingTodoId) {
            TodoNotificationHelper.cancelNotification(this, previousTodoId)
        }
        updateStateFromIntent(intent)
        // Repeats the onCreate check for whatever id the new intent left in place.
        lifecycleScope.launch {
            val isStillActive = withContext(Dispatchers.IO) {
                isTodoStillActiveForAlert(todoDao, currentTodoId)
            }
            if (!isStillActive) {
                TodoNotificationHelper.cancelNotification(this@TodoAlertActivity, currentTodoId)
                alarmScheduler.cancelAllForTodo(currentTodoId)
                UrgentAlarmPlayer.stopIfActiveFor(currentTodoId)
                if (!isFinishing && !isDestroyed) {
                    finish()
                }
            } else if (!isFinishing && !isDestroyed) {
                UrgentAlarmPlayer.start(this@TodoAlertActivity, UrgentAlarmPlayer.DEFAULT_TIMEOUT_SECONDS, currentTodoId) {
                    if (!isFinishing && !isDestroyed) {
                        finish()
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        UrgentAlarmPlayer.stopIfActiveFor(currentTodoId)
    }

    private fun updateStateFromIntent(targetIntent: Intent) {
        val incomingTodoId = targetIntent.getLongExtra(TodoNotificationHelper.EXTRA_TODO_ID, -1L)
        // An intent without an id keeps the previous one: with 42 shown, an id-less intent leaves
        // 42 but still replaces the title, description and due date.
        if (incomingTodoId != -1L) currentTodoId = incomingTodoId
        currentTitle = targetIntent.getStringExtra(TodoNotificationHelper.EXTRA_TODO_TITLE)
            ?.takeIf { it.isNotBlank() } ?: "紧急待办任务"
        // A missing description becomes an empty string before stripSyncTag, so the screen never
        // receives null.
        currentDesc = stripSyncTag(targetIntent.getStringExtra(TodoNotificationHelper.EXTRA_TODO_DESC).orEmpty())
        currentDueDate = targetIntent.getStringExtra(TodoNotificationHelper.EXTRA_TODO_DUE_DATE)
    }

    private fun setupLockScreenFlags() {
        // On API 27 and above the activity methods are used and the keyguard is asked to dismiss.
        // The legacy window flags below are added on every version, and FLAG_KEEP_SCREEN_ON keeps
        // the display awake while the alert is visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
            val keyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
            keyguardManager?.requestDismissKeyguard(this, null)
        }
        window.addFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
    }

    companion object {
        internal suspend fun isTodoStillActiveForAlert(todoDao: TodoDao, todoId: Long): Boolean {
            // -1 is never looked up, so an alert without an id is always treated as inactive.
            if (todoId == -1L) return false
            val todo = todoDao.getTodoById(todoId) ?: return false
            // A row that exists but is done counts as inactive, the same as a missing row.
            return !todo.done
        }

        // Looks the todo up by id first, then falls back to matching an open todo by title and due date.
        internal suspend fun findActiveTodoForAlert(
            todoDao: TodoDao,
            targetId: Long,
            expectedTitle: String,
            expectedDueDate: String?
        ): TodoEntity? {
            // A row found by id but already done does not end the search; it falls through to the
            // title match.
            if (targetId != -1L) {
                todoDao.getTodoById(targetId)?.takeIf { !it.done }?.let { return it }
            }
            if (expectedTitle.isBlank()) return null
            return todoDao.getAllTodos().firstOrNull { todo ->
                !todo.done && todo.title == expectedTitle && todo.dueDate == expectedDueDate
            }
        }
    }
}

/** Full-screen alarm surface: title, description, due date and the three actions. */
@Composable
internal fun TodoAlertScreen(
    title: String,
    desc: String,
    dueDate: String?,
    todoId: Long,
    onMarkDone: () -> Unit,
    onSnooze: () -> Unit,
    onClose: () -> Unit,
) {
    // The error-container colours set the alert apart from normal screens, and the centered column
    // keeps the content in the middle on any screen size.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.errorContainer)
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            title,
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            color = MaterialTheme.colorScheme.onErrorContainer,
        )
        // A blank description is skipped together with its spacer, so no empty gap is left.
        if (desc.isNotBlank()) {
            Spacer(Modifier.height(12.dp))
            Text(desc, textAlign = TextAlign.Center, color = MaterialTheme.colorScheme.onErrorContainer)
        }
        // Both null and blank due dates hide this line; otherwise the raw string is formatted
        // through DateTimeUtils.
        if (!dueDate.isNullOrBlank()) {
            Spacer(Modifier.height(8.dp))
            Text("截止：${DateTimeUtils.formatTodoDueDate(dueDate)}", color = MaterialTheme.colorScheme.onErrorContainer)
        }
        Spacer(Modifier.height(32.dp))
        Button(onClick = onMarkDone, modifier = Modifier.fillMaxWidth(), content = TodoAlertButtonContent.markDone)
        Spacer(Modifier.height(12.dp))
        // Equal weights split the row evenly between snooze and close, whatever their label
        // lengths.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            OutlinedButton(onClick = onSnooze, modifier = Modifier.weight(1f), content = TodoAlertButtonContent.snooze)
            OutlinedButton(onClick = onClose, modifier = Modifier.weight(1f), content = TodoAlertButtonContent.close)
        }
    }
}
