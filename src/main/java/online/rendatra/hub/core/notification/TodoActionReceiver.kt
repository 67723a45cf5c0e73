package online.rendatra.hub.core.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast

import dagger.hilt.android.AndroidEntryPoint

import java.util.concurrent.CancellationException

import javax.inject.Inject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import online.rendatra.hub.core.database.TodoDao
import online.rendatra.hub.core.database.TodoEntity
import online.rendatra.hub.core.database.toDomain
import online.rendatra.hub.data.model.TodoItem
import online.rendatra.hub.data.repository.TodoRepository

@AndroidEntryPoint(BroadcastReceiver::class)
class TodoActionReceiver : Hilt_TodoActionReceiver() {

    /**
     * Used on the complete path to cancel every scheduled alarm for the id, and on the snooze path
     * to schedule the snooze.
     */
    @Inject
    lateinit var alarmScheduler: TodoAlarmScheduler

    @Inject
    lateinit var todoDao: TodoDao

    @Inject
    lateinit var todoRepository: TodoRepository

    /**
     * The Hilt base class injects the fields in its onReceive, so the super call must come before
     * any injected field is read.
     */
    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)

        val todoId = intent.getLongExtra(TodoNotificationHelper.EXTRA_TODO_ID, -1)
        if (todoId == -1L) return

        when (intent.action) {
            TodoNotificationHelper.ACTION_COMPLETE_TODO -> {
                // The callbacks run after onReceive has returned, so they hold the application
                // context rather than the receiver's context.
                val appContext = context.applicationContext
                // Keeps the broadcast alive while the coroutine runs; finish() must be called
                // exactly once to release it.
                val pendingResult = goAsync()
                // An unscoped coroutine on the IO dispatcher; only the pending result bounds its
                // lifetime.
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        executeCompleteTodoPersistFirst(
                            todoId = todoId,
                            fetchTodo = { id -> todoDao.getTodoById(id) },
                            toggleDone = { item -> todoRepository.toggleTaskDone(item) },
                            onAlreadyDoneOrMissing = {
                                // Target already completed (or the row was deleted). There's
                                // nothing to persist, so it's safe to dismiss the active
                                // alarm/notification for this id — the user wanted it done.
                                UrgentAlarmPlayer.stopIfActiveFor(todoId)
                                TodoNotificationHelper.cancelNotification(appContext, todoId)
                                alarmScheduler.cancelAllForTodo(todoId)
                            },
                            onSucceeded = {
                                UrgentAlarmPlayer.stopIfActiveFor(todoId)
                                TodoNotificationHelper.cancelNotification(appContext, todoId)
                                alarmScheduler.cancelAllForTodo(todoId)
                            },
                            onFailed = { e ->
                                // The write was not committed, so the still-pending
                                // notification/alarm is left in place and only a brief
                                // toast is shown.
                                Log.e(TAG, "Failed to persist todo completion for $todoId; preserving notification & alarms", e)
                                Handler(Looper.getMainLooper()).post {
                                    // The callback runs on an IO thread, so the toast is posted to
                                    // the main looper.
                                    Toast.makeText(appContext, "标记完成失败，请打开应用重试", Toast.LENGTH_SHORT).show()
                                }
                            },
                        )
                    } finally {
                        // Runs on success, failure and cancellation alike, so the broadcast is
                        // never left pending.
                        pendingResult.finish()
                    }
                }
            }
            // Unlike completion, the sound and notification are dismissed synchronously, before
            // anything is known about the row.
            TodoNotificationHelper.ACTION_SNOOZE_TODO -> {
                // Stop sounds and cancel notification
                UrgentAlarmPlayer.stopIfActiveFor(todoId)
                TodoNotificationHelper.cancelNotification(context, todoId)

                // A null or blank title extra falls back to a fixed default label.
                val title = (intent.getStringExtra(TodoNotificationHelper.EXTRA_TODO_TITLE) ?: "").ifBlank { "待办任务" }
                val desc = intent.getStringExtra(TodoNotificationHelper.EXTRA_TODO_DESC) ?: ""
                val dueDate = intent.getStringExtra(TodoNotificationHelper.EXTRA_TODO_DUE_DATE)
                val isUrgent = intent.getBooleanExtra(TodoNotificationHelper.EXTRA_IS_URGENT, false)

                val pendingResult = goAsync()
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        // A null row or a done row schedules nothing; the extras fallback below is
                        // reached only when the lookup or scheduling throws.
                        val entity = todoDao.getTodoById(todoId)
                        if (entity != null && !entity.done) {
                            alarmScheduler.scheduleSnooze(
                                todoId = todoId,
                                title = entity.title.ifBlank { title },
                                description = entity.description,
                                dueDate = entity.dueDate ?: dueDate,
                                snoozeMinutes = if (entity.isUrgent) 10 else 15,
                                isUrgent = entity.isUrgent
                            )
                        }
                    } catch (_: Exception) {
                        // Fallback to intent extras if the lookup fails
                        alarmScheduler.scheduleSnooze(
                            todoId = todoId,
                            title = title,
                            description = desc,
                            dueDate = dueDate,
                            snoozeMinutes = if (isUrgent) 10 else 15,
                            isUrgent = isUrgent
                        )
                    } finally {
                        pendingResult.finish()
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Log tag for the persist-failure message.
         */
        private const val TAG = "TodoActionReceiver"

        /**
         * Persists the completion first and only then reports the outcome.
         *
         * Success path:  persists + [onSucceeded] (caller dismisses alarms/notification).
         * Failure path:  [onFailed]; the notification and alarms are not touched here.
         * Already done / missing: [onAlreadyDoneOrMissing].
         *
         * Rethrows [CancellationException] so the surrounding coroutine can cancel.
         */
        internal suspend fun executeCompleteTodoPersistFirst(
            todoId: Long,
            fetchTodo: suspend (Long) -> TodoEntity?,
            toggleDone: suspend (TodoItem) -> Result<TodoItem>,
            onAlreadyDoneOrMissing: () -> Unit,
            onSucceeded: () -> Unit,
            onFailed: (Throwable?) -> Unit,
        ) {
            // Call order: fetch, then toggle, then exactly one of the three callbacks.
            try {
                val entity = fetchTodo(todoId)
                // A done row is not toggled again, since toggling would mark it not done.
                if (entity == null || entity.done) {
                    onAlreadyDoneOrMissing()
                    return
                }
                // The toggle takes the domain model, so the entity is converted first.
                val item = entity.toDomain()
                val result: Result<TodoItem> = toggleDone(item)
                if (result.isSuccess) {
                    onSucceeded()
                } else {
                    // A failed Result normally carries its exception; onFailed still accepts null.
                    onFailed(result.exceptionOrNull())
                }
            } catch (cancel: CancellationException) {
                // Cancellation is rethrown before the generic catch so it is not reported to
                // onFailed as a failed write.
                throw cancel
            } catch (e: Exception) {
                onFailed(e)
            }
        }
    }
}
