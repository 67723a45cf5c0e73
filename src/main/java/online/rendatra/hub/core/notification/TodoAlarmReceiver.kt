package online.rendatra.hub.core.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import online.rendatra.hub.core.database.TodoDao

@AndroidEntryPoint(BroadcastReceiver::class)
class TodoAlarmReceiver : Hilt_TodoAlarmReceiver() {

    companion object {
        private const val TAG = "TodoAlarmReceiver"
    }

    @Inject
    lateinit var todoDao: TodoDao

    override fun onReceive(context: Context, intent: Intent) {
        // The Hilt base class injects the fields here.
        super.onReceive(context, intent)
        val todoId = intent.getLongExtra(TodoNotificationHelper.EXTRA_TODO_ID, -1L)
        if (todoId == -1L) {
            return
        }

        val initialTitle = intent.getStringExtra(TodoNotificationHelper.EXTRA_TODO_TITLE)?.ifBlank { "待办任务" } ?: "待办任务"
        val initialDesc = intent.getStringExtra(TodoNotificationHelper.EXTRA_TODO_DESC)
        val initialDueDate = intent.getStringExtra(TodoNotificationHelper.EXTRA_TODO_DUE_DATE)

        val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        // Non-reference-counted, so the single release in the finally block frees it. The 5000 ms
        // timeout frees it on its own if the coroutine runs longer.
        val wakeLock = pm?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "hub:TodoAlarmReceiver")?.apply {
            setReferenceCounted(false)
            acquire(5000L)
        }

        // Lets the coroutine outlive onReceive. finish is called in the finally block on every
        // path, including the early return and any exception.
        val pendingResult = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val todo = todoDao.getTodoById(todoId)
                if (todo == null || todo.done) {
                    Log.i(TAG, "Todo $todoId does not exist or is already marked done in database, discarding alarm")
                    return@launch
                }

                val title = todo.title.ifBlank { initialTitle }
                val description = todo.description
                // Stored values take priority over the intent extras. The due date falls back to
                // the intent value only when the stored one is null.
                val dueDateStr = todo.dueDate ?: initialDueDate

                if (todo.isUrgent) {
                    Log.i(TAG, "Triggering URGENT full-screen alarm for todo $todoId: $title")

                    val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? android.app.NotificationManager
                    // The permission check exists only from API 34. Older versions, and a missing
                    // notification manager, are treated as allowed.
                    val canUseFullScreenIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        notificationManager?.canUseFullScreenIntent() ?: true
                    } else {
                        true
                    }
                    val notificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
                    val urgentChannelId = TodoNotificationHelper.getUrgentAlertsChannelId(context)
                    val channelEnabled = TodoNotificationHelper.isNotificationChannelEnabled(context, urgentChannelId)

                    // 1. 弹出紧急通知
                    TodoNotificationHelper.showUrgentFullScreenNotification(context, todoId, title, description, dueDateStr)

                    // Read before the launch attempt so the value passed to the policy matches the
                    // log line.
                    val canBackgroundStart = TodoAlarmFallbackPolicy.canBypassBackgroundLaunchRestriction(context)
                    var fullScreenLaunchFailed = false

                    // 2. 尝试直接拉起全屏警报 Activity
                    try {
                        // NEW_TASK is required to start an activity from a receiver context.
                        // CLEAR_TOP with SINGLE_TOP reuses an existing alert activity instead of
                        // stacking a new one.
                        val activityIntent = Intent(context, TodoAlertActivity::class.java).apply {
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                Intent.FLAG_ACTIVITY_SINGLE_TOP
                            putExtra(TodoNotificationHelper.EXTRA_TODO_ID, todoId)
                            putExtra(TodoNotificationHelper.EXTRA_TODO_TITLE, title)
                            putExtra(TodoNotificationHelper.EXTRA_TODO_DESC, description)
                            putExtra(TodoNotificationHelper.EXTRA_TODO_DUE_DATE, dueDateStr)
                            putExtra(TodoNotificationHelper.EXTRA_IS_URGENT, true)
                        }
                        context.startActivity(activityIntent)
                        Log.i(TAG, "Direct startActivity invoked for TodoAlertActivity (canBypassBal=$canBackgroundStart)")
                    } catch (e: Exception) {
                        // A thrown launch is one of the policy inputs. A launch that returns
                        // normally can still be blocked silently, which the delayed check below
                        // covers.
                        fullScreenLaunchFailed = true
                        Log.d(TAG, "Direct startActivity skipped or intercepted by BAL: ${e.message}")
                    }

                    // 3. 兜底策略检查
                    val needsFallback = TodoAlarmFallbackPolicy.shouldTriggerFallbackAlarm(
                        notificationsEnabled = notificationsEnabled,
                        channelEnabled = channelEnabled,
                        canUseFullScreen = canUseFullScreenIntent,
                        canBypassBal = canBackgroundStart,
                        directLaunchThrown = fullScreenLaunchFailed,
                        isAlreadyAlerting = UrgentAlarmPlayer.isAlertingFor(todoId)
                    ) || (!UrgentAlarmPlayer.isAlertingFor(todoId) && run {
                        // 稍微等待一下系统拉起效果，确认警报是否真的响了
                        kotlinx.coroutines.delay(350L)
                        // Reached only when the policy returned false and the player was not
                        // alerting. The flag is read again after 350 ms, so the fallback starts
                        // only if the player is still not alerting.
                        !UrgentAlarmPlayer.isAlertingFor(todoId)
                    })

                    if (needsFallback) {
                        Log.w(
                            TAG,
                            "Triggering audio/vibration fallback (todoId=$todoId, notificationsEnabled=$notificationsEnabled, channelEnabled=$channelEnabled, canUseFullScreen=$canUseFullScreenIntent, canBypassBal=$canBackgroundStart, directLaunchThrown=$fullScreenLaunchFailed, isAlertingForTodo=${UrgentAlarmPlayer.isAlertingFor(todoId)})"
                        )
                        // Passes the application context because it outlives this receiver's
                        // callback.
                        UrgentAlarmPlayer.start(context.applicationContext, UrgentAlarmPlayer.DEFAULT_TIMEOUT_SECONDS, todoId)
                    }
                } else {
                    Log.i(TAG, "Triggering standard reminder notification for todo $todoId: $title")
                    val isShown = TodoNotificationHelper.showTodoReminderNotification(context, todoId, title, description, dueDateStr)
                    if (!isShown) {
                        Log.w(TAG, "Standard reminder for todo $todoId ($title) could not be displayed because notifications are disabled")
                    }
                }
            } catch (e: Exception) {
                // Any failure is logged and swallowed, so the finally block still runs.
                Log.e(TAG, "Error in TodoAlarmReceiver processing", e)
            } finally {
                try {
                    // The timeout may already have freed the lock, so release is called only while
                    // it is held. Errors are ignored so that finish is always reached.
                    if (wakeLock?.isHeld == true) {
                        wakeLock.release()
                    }
                } catch (e: Exception) {}
                pendingResult.finish()
            }
        }
    }
}
