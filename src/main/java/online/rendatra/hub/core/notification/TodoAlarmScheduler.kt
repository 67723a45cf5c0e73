package online.rendatra.hub.core.notification

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import online.rendatra.hub.MainActivity
import online.rendatra.hub.core.util.DateTimeUtils
import online.rendatra.hub.data.model.TodoItem
import org.json.JSONObject

/**
 * Both public constructors delegate to the private one. With a null context, alarmManager is null,
 * so every scheduling and cancel path returns early.
 */
@Singleton
class TodoAlarmScheduler private constructor(
    private val context: Context?,
    isTest: Boolean
) {
    @Inject
    constructor(@ApplicationContext context: Context) : this(context, isTest = false)

    /**
     * With no context, snoozes live only in inMemorySnoozes, and loadPersistedSnoozes returns the
     * map's contents.
     */
    constructor() : this(null, isTest = true)

    companion object {
        private const val TAG = "TodoAlarmScheduler"
        
        /**
         * 超出单批闹钟上限（100 个）而被延后的待办数量。
         */
        private val _deferredReminderCountFlow = MutableStateFlow(0)
        // Lives in the companion, so it is shared by every instance. Only rescheduleAll writes it,
        // and it resets to 0 when every pending reminder fits in the batch.
        val deferredReminderCountFlow: StateFlow<Int> = _deferredReminderCountFlow
        // 补充触发器相对下一个被延后提醒的提前量，以及距当前时间的最小延迟。
        private const val REPLENISH_LEAD_TIME_MS = 60_000L
        private const val MIN_REPLENISH_DELAY_MS = 5_000L
        // Schedule and cancel both pair this code with a BootReceiver intent carrying
        // ACTION_RESCHEDULE_NEXT_BATCH. The two must match, or the FLAG_NO_CREATE lookup in
        // cancelBatchReplenishTrigger finds nothing.
        const val REQUEST_CODE_BATCH_REPLENISH = 1593835521
        const val ACTION_RESCHEDULE_NEXT_BATCH = "online.rendatra.hub.ACTION_RESCHEDULE_NEXT_BATCH"

        // Default maxBatch for buildRescheduleBatchPlan, and the limit quoted in rescheduleAll's
        // log line.
        const val MAX_BATCH_ALARMS = 100

        /**
         * 为给定的待办标识计算稳定的 PendingIntent 请求代码。
         * 提醒和贪睡闹钟的范围为不相交的命名空间，因此
         * 不可能发生代码冲突（请参阅 getSnoozeRequestCode）。
         */
        fun getReminderRequestCode(todoId: Long): Int {
            // Folds the high 32 bits into the low ones with xor, then masks to 30 bits, so the
            // result lies in 0..0x3FFFFFFF. Example: id 0x1_0000_0005 gives ushr 32 = 1, xor gives
            // 0x1_0000_0004, toInt keeps 4, and the mask leaves 4.
            return (todoId xor (todoId ushr 32)).toInt() and 0x3FFFFFFF
        }

        /**
         * 稍后出现（重听）警报的请求代码。设置第 30 位
         * (0x4000_0000) so snooze codes can never collide with reminder request codes
         * (which always produce a value < 0x4000_0000). `cancelPendingIntent` relies on
         * this isolation to cancel reminder and snooze alarms independently.
         */
        fun getSnoozeRequestCode(todoId: Long): Int {
            // Example: id 5 has reminder code 5, so its snooze code is 0x40000005. Every snooze
            // code lies in 0x40000000..0x7FFFFFFF and stays positive.
            return (getReminderRequestCode(todoId) or 0x40000000)
        }

        private const val SNOOZE_PREFS_NAME = "todo_snooze_alarms"
        private const val SNOOZE_KEY_PREFIX = "snooze_"

        internal data class RescheduleBatchPlan(
            val scheduledBatch: List<kotlin.Pair<TodoItem, Long>>,
            val deferredCount: Int,
            val replenishTriggerAtMillis: Long?
        )

        // Makes no AlarmManager calls, so the batching rules can be exercised with a fixed
        // nowMillis.
        internal fun buildRescheduleBatchPlan(
            todos: List<TodoItem>,
            nowMillis: Long,
            maxBatch: Int = MAX_BATCH_ALARMS
        ): RescheduleBatchPlan {
            val sortedPending = todos
                .asSequence()
                .filter { !it.done && !it.dueDate.isNullOrBlank() }
                .mapNotNull { todo ->
                    val trigger = DateTimeUtils.parseIsoToEpochMillis(todo.dueDate)
                    if (trigger == null || trigger <= nowMillis) null else todo to trigger
                }
                .sortedBy { it.second }
                .toList()

            /**
             * Covers an empty list too: everything is registered and nothing is deferred.
             */
            if (sortedPending.size <= maxBatch) {
                return RescheduleBatchPlan(sortedPending, deferredCount = 0, replenishTriggerAtMillis = null)
            }
            /**
             * Reminders due no later than MIN_REPLENISH_DELAY_MS after the last one that fits are
             * registered too: the batch frees no alarm before that time, so a replenish run would
             * only see them once they are past and drop them.
             */
            val batchEnd = sortedPending[maxBatch - 1].second + MIN_REPLENISH_DELAY_MS
            /**
             * The batch can exceed maxBatch. Example: maxBatch 100 with the 100th trigger at T, so
             * items 101 and later with triggers at or before T + 5000 join the batch. The list is
             * sorted, so those extras are contiguous and drop(batch.size) leaves exactly the rest.
             * Reaching this line needs maxBatch of at least 1, since index maxBatch - 1 is read
             * above.
             */
            val batch = sortedPending.filterIndexed { index, (_, trigger) -> index < maxBatch || trigger <= batchEnd }
            val deferred = sortedPending.drop(batch.size)
            /**
             * This happens when every overflow item fell inside the 5-second window.
             */
            if (deferred.isEmpty()) {
                return RescheduleBatchPlan(batch, deferredCount = 0, replenishTriggerAtMillis = null)
            }
            val nextDeferral = deferred.first().second
            val batchLast = batch.last().second
            /**
             * Takes the earlier of one minute before the first deferred reminder and one second
             * after the last registered one. Example: batchLast 1,000,000 and nextDeferral
             * 1,010,000 give min(950,000, 1,001,000) = 950,000.
             */
            val replenishAt = minOf(
                nextDeferral - REPLENISH_LEAD_TIME_MS,
                batchLast + 1_000L
            )
            /**
             * The trigger is clamped to at least 5 s from now. Example: with now 948,000,
             * max(953,000, 950,000) gives 953,000.
             */
            return RescheduleBatchPlan(
                scheduledBatch = batch,
                deferredCount = deferred.size,
                replenishTriggerAtMillis = maxOf(nowMillis + MIN_REPLENISH_DELAY_MS, replenishAt)
            )
        }
    }

    /**
     * Null when there is no context or the service cast fails. Every scheduling and cancelling
     * path checks it first.
     */
    private val alarmManager = context?.getSystemService(Context.ALARM_SERVICE) as? AlarmManager

    /** 持久化到 SharedPreferences 的稍后提醒快照。 */
    internal data class PersistedSnooze(
        val todoId: Long,
        val title: String,
        val description: String,
        val dueDate: String?,
        val triggerAtMillis: Long,
        val isUrgent: Boolean
    )

    private val inMemorySnoozes = ConcurrentHashMap<Long, PersistedSnooze>()

    fun scheduleReminder(todo: TodoItem) {
        if (alarmManager == null) return
        if (todo.done) {
            cancelReminder(todo.id)
            return
        }

        if (todo.dueDate.isNullOrBlank()) {
            cancelReminder(todo.id)
            return
        }

        /**
         * An unparsable due date is treated like a missing one.
         */
        val triggerAt = DateTimeUtils.parseIsoToEpochMillis(todo.dueDate) ?: run {
            cancelReminder(todo.id)
            return
        }

        val now = System.currentTimeMillis()
        /**
         * A trigger exactly equal to now counts as past.
         */
        if (triggerAt <= now) {
            cancelReminder(todo.id)
            return
        }

        /**
         * Action and component must match the intent in cancelPendingIntent, because PendingIntent
         * matching ignores extras. FLAG_UPDATE_CURRENT swaps in new extras when an alarm with this
         * code already exists.
         */
        val intent = Intent(context, TodoAlarmReceiver::class.java).apply {
            action = "online.rendatra.hub.ACTION_TODO_ALARM"
            putExtra(TodoNotificationHelper.EXTRA_TODO_ID, todo.id)
            putExtra(TodoNotificationHelper.EXTRA_TODO_TITLE, todo.title)
            putExtra(TodoNotificationHelper.EXTRA_TODO_DESC, todo.description)
            putExtra(TodoNotificationHelper.EXTRA_TODO_DUE_DATE, todo.dueDate)
            putExtra(TodoNotificationHelper.EXTRA_IS_URGENT, todo.isUrgent)
        }

        val pendingIntent = PendingIntent.getBroadcast(
            context,
            getReminderRequestCode(todo.id),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        setAlarmCompat(triggerAt, pendingIntent, todo.isUrgent)
        }

    fun scheduleSnooze(
        todoId: Long,
        title: String,
        description: String,
        dueDate: String?,
        snoozeMinutes: Int = 15,
        isUrgent: Boolean = false
    ) {
        // snoozeMinutes * 60 is computed as an Int before widening by 1000L. Example: 15 minutes
        // gives 900,000 ms. Zero or negative minutes yield a time at or before now.
        val triggerAt = System.currentTimeMillis() + snoozeMinutes * 60 * 1000L
        val persisted = PersistedSnooze(
            todoId = todoId,
            title = title,
            description = description,
            dueDate = dueDate,
            triggerAtMillis = triggerAt,
            isUrgent = isUrgent
        )
        // The record is saved before dispatch, so rescheduleAll can re-dispatch it from storage
        // later.
        savePersistedSnooze(persisted)
        dispatchSnoozeToAlarmManager(persisted)
    }

    /** 根据持久化快照向 AlarmManager 设置稍后提醒闹钟。 */
    internal fun dispatchSnoozeToAlarmManager(entry: PersistedSnooze) {
        if (alarmManager == null) return
        val intent = Intent(context, TodoAlarmReceiver::class.java).apply {
            action = "online.rendatra.hub.ACTION_TODO_ALARM"
            putExtra(TodoNotificationHelper.EXTRA_TODO_ID, entry.todoId)
            putExtra(TodoNotificationHelper.EXTRA_TODO_TITLE, entry.title)
            putExtra(TodoNotificationHelper.EXTRA_TODO_DESC, entry.description)
            putExtra(TodoNotificationHelper.EXTRA_TODO_DUE_DATE, entry.dueDate)
            putExtra(TodoNotificationHelper.EXTRA_IS_URGENT, entry.isUrgent)
        }
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            getSnoozeRequestCode(entry.todoId),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        setAlarmCompat(entry.triggerAtMillis, pendingIntent, entry.isUrgent)
    }

    private fun savePersistedSnooze(entry: PersistedSnooze) {
        // The map is updated first, so it holds the entry even without a context.
        inMemorySnoozes[entry.todoId] = entry
        if (context == null) return
        val prefs = context.getSharedPreferences(SNOOZE_PREFS_NAME, Context.MODE_PRIVATE) ?: return
        try {
            val json = JSONObject().apply {
                put("todoId", entry.todoId)
                put("title", entry.title)
                put("description", entry.description)
                // JSONObject.NULL is stored so that loadPersistedSnoozes can map it back to null
                // via isNull.
                put("dueDate", entry.dueDate ?: JSONObject.NULL)
                put("triggerAtMillis", entry.triggerAtMillis)
                put("isUrgent", entry.isUrgent)
            }
            // apply() writes asynchronously. Any serialization or storage error is only logged.
            prefs.edit()
                .putString("$SNOOZE_KEY_PREFIX${entry.todoId}", json.toString())
                .apply()
        } catch (e: Exception) {
            Log.w(TAG, "Failed to persist snooze for ${entry.todoId}", e)
        }
    }

    private fun removePersistedSnooze(todoId: Long) {
        inMemorySnoozes.remove(todoId)
        if (context == null) return
        val prefs = context.getSharedPreferences(SNOOZE_PREFS_NAME, Context.MODE_PRIVATE) ?: return
        try {
            prefs.edit().remove("$SNOOZE_KEY_PREFIX$todoId").apply()
        } catch (_: Exception) {
        }
    }

    /**
     * When prefs are available they are the only source. Entries with a missing id, a non-positive
     * trigger, a non-string value or malformed JSON are skipped silently.
     */
    internal fun loadPersistedSnoozes(): List<PersistedSnooze> {
        if (context != null) {
            val prefs = context.getSharedPreferences(SNOOZE_PREFS_NAME, Context.MODE_PRIVATE)
            if (prefs != null) {
                val result = mutableListOf<PersistedSnooze>()
                for ((key, rawValue) in prefs.all) {
                    if (!key.startsWith(SNOOZE_KEY_PREFIX)) continue
                    val payload = rawValue as? String ?: continue
                    try {
                        val json = JSONObject(payload)
                        val todoId = json.optLong("todoId", -1L)
                        val triggerAt = json.optLong("triggerAtMillis", 0L)
                        if (todoId == -1L || triggerAt <= 0L) continue
                        result.add(
                            PersistedSnooze(
                                todoId = todoId,
                                title = json.optString("title"),
                                description = json.optString("description"),
                                dueDate = if (json.isNull("dueDate")) null else json.optString("dueDate"),
                                triggerAtMillis = triggerAt,
                                isUrgent = json.optBoolean("isUrgent", false)
                            )
                        )
                    } catch (_: Exception) {
                    }
                }
                return result
            }
        }
        return inMemorySnoozes.values.toList()
    }

    /**
     * Tries up to three tiers and never throws. Urgent alarms use setAlarmClock; otherwise, or if
     * that throws, an exact while-idle alarm is attempted, with plain set as the last resort.
     */
    private fun setAlarmCompat(triggerAt: Long, pendingIntent: PendingIntent, isUrgent: Boolean) {
        val alarm = alarmManager ?: return
        if (isUrgent) {
            try {
                val showIntent = Intent(context, MainActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    putExtra("NAVIGATE_TO", "todo")
                }
                // Request code 0 is shared by the show intent of every urgent alarm. Since their
                // extras are identical, FLAG_UPDATE_CURRENT changes nothing.
                val showPendingIntent = PendingIntent.getActivity(
                    context,
                    0,
                    showIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                alarm.setAlarmClock(
                    AlarmManager.AlarmClockInfo(triggerAt, showPendingIntent),
                    pendingIntent
                )
                Log.i(TAG, "Urgent alarm scheduled via setAlarmClock at $triggerAt")
                return
            } catch (e: Exception) {
                Log.w(TAG, "Urgent setAlarmClock failed, falling back to setExactAndAllowWhileIdle: ${e.message}")
            }
        }
        try {
            // From Android 12, exact alarms depend on a permission reported by
            // canScheduleExactAlarms. Without it, setAndAllowWhileIdle lets the system delay
            // delivery.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (alarm.canScheduleExactAlarms()) {
                    alarm.setExactAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        triggerAt,
                        pendingIntent
                    )
                } else {
                    Log.w(TAG, "Exact alarms restricted or not permitted by user. Falling back to inexact/while-idle reminder.")
                    alarm.setAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        triggerAt,
                        pendingIntent
                    )
                }
            } else {
                alarm.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    triggerAt,
                    pendingIntent
                )
            }
            Log.i(TAG, "Alarm scheduled via exact/while-idle at $triggerAt (isUrgent=$isUrgent)")
        } catch (e: Exception) {
            // Any exception from the exact path, such as a SecurityException, drops to an inexact
            // set. A failure there is only logged.
            Log.w(TAG, "Exact alarm schedule failed, falling back to inexact set: ${e.message}")
            try {
                alarm.set(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent)
            } catch (fallbackError: Exception) {
                Log.e(TAG, "Alarm schedule completely failed", fallbackError)
            }
        }
    }

    fun cancelReminder(todoId: Long) {
        cancelPendingIntent(getReminderRequestCode(todoId))
    }

    /** 取消贪睡出现警报（以及持久贪睡状态）。 */
    fun cancelSnooze(todoId: Long) {
        removePersistedSnooze(todoId)
        cancelPendingIntent(getSnoozeRequestCode(todoId))
    }

    /**
     * 取消该待办的提醒与稍后提醒闹钟，并清除持久化的稍后提醒状态。
     */
    fun cancelAllForTodo(todoId: Long) {
        cancelReminder(todoId)
        cancelSnooze(todoId)
    }

    /**
     * 取消待办事项的可见通知，并在该待办正在响铃时
     * 通过 [UrgentAlarmPlayer.stopIfActiveFor] 停止紧急闹钟。
     */
    fun dismissNotificationAndRinging(todoId: Long) {
        // Without a context there is nothing to cancel. Each step has its own try, so a failure in
        // one still lets the other run.
        if (context == null) return
        try {
            TodoNotificationHelper.cancelNotification(context, todoId)
        } catch (_: Exception) {
        }
        try {
            UrgentAlarmPlayer.stopIfActiveFor(todoId)
        } catch (_: Exception) {
        }
    }

    /**
     * FLAG_NO_CREATE returns null when no matching PendingIntent exists, so cancelling never
     * creates one. Matching uses action, component and request code, not extras. Cancelling the
     * PendingIntent itself makes later NO_CREATE lookups return null.
     */
    private fun cancelPendingIntent(requestCode: Int) {
        if (alarmManager == null) return
        val intent = Intent(context, TodoAlarmReceiver::class.java).apply {
            action = "online.rendatra.hub.ACTION_TODO_ALARM"
        }
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_NO_CREATE or
                PendingIntent.FLAG_IMMUTABLE
        )
        if (pendingIntent != null) {
            alarmManager.cancel(pendingIntent)
            pendingIntent.cancel()
        }
    }

    /**
     * 安排补充触发器：当 rescheduleAll 达到 MAX_BATCH_ALARMS 上限时，
     * 由 BootReceiver 在触发时重新运行批量调度。固定使用
     * REQUEST_CODE_BATCH_REPLENISH，因此新的触发器会替换之前的。
     */
    internal fun scheduleBatchReplenishTrigger(triggerAtMillis: Long) {
        // Reuses setAlarmCompat's non-urgent path, so the replenish alarm may be inexact when
        // exact alarms are not permitted.
        val alarm = alarmManager ?: return
        val ctx = context ?: return
        val intent = Intent(ctx, BootReceiver::class.java).apply {
            action = ACTION_RESCHEDULE_NEXT_BATCH
        }
        val pendingIntent = PendingIntent.getBroadcast(
            ctx,
            REQUEST_CODE_BATCH_REPLENISH,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        setAlarmCompat(triggerAtMillis, pendingIntent, isUrgent = false)
    }

    internal fun cancelBatchReplenishTrigger() {
        val alarm = alarmManager ?: return
        val ctx = context ?: return
        val intent = Intent(ctx, BootReceiver::class.java).apply {
            action = ACTION_RESCHEDULE_NEXT_BATCH
        }
        val pendingIntent = PendingIntent.getBroadcast(
            ctx,
            REQUEST_CODE_BATCH_REPLENISH,
            intent,
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
        )
        if (pendingIntent != null) {
            alarm.cancel(pendingIntent)
            pendingIntent.cancel()
        }
    }

    /**
     * Runs in a fixed order: register the batch, publish the deferred count, set or clear the
     * replenish alarm, cancel stale reminders, then reconcile snoozes. An exception stops the
     * remaining steps and is only logged.
     */
    fun rescheduleAll(todos: List<TodoItem>) {
        try {
            val now = System.currentTimeMillis()
            val plan = buildRescheduleBatchPlan(todos, now)
            for ((todo, _) in plan.scheduledBatch) {
                scheduleReminder(todo)
            }
            _deferredReminderCountFlow.value = plan.deferredCount
            if (plan.deferredCount > 0 && plan.replenishTriggerAtMillis != null) {
                Log.w(TAG, "${plan.deferredCount} todos deferred beyond $MAX_BATCH_ALARMS alarm batch limit; scheduling replenishment at ${plan.replenishTriggerAtMillis}")
                scheduleBatchReplenishTrigger(plan.replenishTriggerAtMillis)
            } else {
                // Clears any replenish alarm left by an earlier run once nothing is deferred.
                cancelBatchReplenishTrigger()
            }

            // Thorough cleanup for completed, past-due, or dateless items
            for (todo in todos) {
                if (todo.done) {
                    cancelAllForTodo(todo.id)
                    continue
                }
                if (todo.dueDate.isNullOrBlank()) {
                    cancelReminder(todo.id)
                    continue
                }
                val triggerAt = DateTimeUtils.parseIsoToEpochMillis(todo.dueDate)
                if (triggerAt == null || triggerAt <= now) {
                    cancelReminder(todo.id)
                }
            }

            // Re-dispatch still-future, unfinished snoozes and purge completed/expired or orphaned
            val liveTodoIds = todos.asSequence().filter { !it.done }.map { it.id }.toSet()
            for (snooze in loadPersistedSnoozes()) {
                if (snooze.todoId !in liveTodoIds || snooze.triggerAtMillis <= now) {
                    removePersistedSnooze(snooze.todoId)
                    continue
                }
                // Reuses the snooze request code with FLAG_UPDATE_CURRENT, so an alarm that is
                // still registered is replaced rather than duplicated.
                dispatchSnoozeToAlarmManager(snooze)
            }
        } catch (e: Exception) {
            Log.w(TAG, "rescheduleAll encountered non-critical error", e)
        }
    }
}
