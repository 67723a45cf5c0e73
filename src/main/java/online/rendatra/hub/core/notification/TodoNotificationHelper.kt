package online.rendatra.hub.core.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.RingtoneManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import online.rendatra.hub.R
import online.rendatra.hub.core.util.AutoStartHelper
import online.rendatra.hub.core.util.DateTimeUtils
import online.rendatra.hub.data.model.stripSyncTag

object TodoNotificationHelper {

    private const val CHANNEL_NAME = "待办任务到期提醒"
    private const val CHANNEL_DESCRIPTION = "在待办事项达到截止时间时弹出系统通知与声音震动提醒"
    private const val CHANNEL_URGENT_NAME = "紧急待办全屏强提醒"
    private const val CHANNEL_URGENT_DESCRIPTION = "在紧急待办到期时全屏亮屏告警与持续振铃"

    /**
     * Used both to create the standard channel and to build and check its notifications; Android
     * fixes a channel's sound, vibration and importance once it is created, so edits to those
     * settings below do not reach a channel that already exists under this id.
     */
    const val CHANNEL_ID_TODO_REMINDERS = "todo_reminders_channel"
    /**
     * The two urgent ids differ only in whether the channel bypasses Do Not Disturb; which one is
     * current is chosen at runtime by getUrgentAlertsChannelId.
     */
    const val CHANNEL_ID_URGENT_ALERTS_BASE = "urgent_alerts_v5"
    const val CHANNEL_ID_URGENT_ALERTS_DND = "urgent_alerts_v5_dnd"

    /**
     * Uses the same permission test as createUrgentNotificationChannel, so the id returned names
     * the channel that function just ensured, as long as the grant does not change between the two
     * calls.
     */
    fun getUrgentAlertsChannelId(context: Context): String {
        return if (AutoStartHelper.isNotificationPolicyAccessGranted(context)) CHANNEL_ID_URGENT_ALERTS_DND else CHANNEL_ID_URGENT_ALERTS_BASE
    }

    const val ACTION_COMPLETE_TODO = "online.rendatra.hub.ACTION_COMPLETE_TODO"
    const val ACTION_SNOOZE_TODO = "online.rendatra.hub.ACTION_SNOOZE_TODO"

    /**
     * Keys put into the content, full-screen and action intents; the due date extra is the raw
     * string passed in and may be null.
     */
    const val EXTRA_TODO_ID = "EXTRA_TODO_ID"
    const val EXTRA_TODO_TITLE = "EXTRA_TODO_TITLE"
    const val EXTRA_TODO_DESC = "EXTRA_TODO_DESC"
    const val EXTRA_TODO_DUE_DATE = "EXTRA_TODO_DUE_DATE"
    const val EXTRA_IS_URGENT = "EXTRA_IS_URGENT"

    /**
     * Pending intent request-code slot allocator.
     * Each logical slot for a single todo maps to exactly one integer request-code.
     */
    internal enum class RequestSlot(val offset: Int) {
        /**
         * Offsets must stay within 0..3: stableNotificationId keeps only the low two bits, so an
         * offset of 4 would become 0 and share a request code with NOTIFICATION_AND_CONTENT.
         */
        NOTIFICATION_AND_CONTENT(0),
        ACTION_COMPLETE(1),
        ACTION_SNOOZE(2),
        URGENT_FULL_SCREEN(3)
    }

    /**
     * Folds the todo id into one stable integer: the id is masked to 28 bits, then shifted left by 2
     * to reserve the low two bits for the [RequestSlot]. The notification id uses the
     * NOTIFICATION_AND_CONTENT slot; per-action request codes use the dedicated slots above.
     */
    private const val SLOT_BITS = 2
    /**
     * Equals 3, the mask for the two reserved low bits.
     */
    private const val PENDING_ID_SLOT_MASK = (1 shl SLOT_BITS) - 1

    internal fun stableNotificationId(
        todoId: Long,
        slot: RequestSlot = RequestSlot.NOTIFICATION_AND_CONTENT,
    ): Int {
        // Collapse 64-bit id into a 28-bit bucket so the shifted result still fits a signed Int.
        val maskedId = (todoId xor (todoId ushr 32)).toInt() and ((1 shl (30 - SLOT_BITS)) - 1)
        return (maskedId shl SLOT_BITS) or (slot.offset and PENDING_ID_SLOT_MASK)
    }

    fun isNotificationChannelEnabled(context: Context, channelId: String): Boolean {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            ?: return true
        val channel = manager.getNotificationChannel(channelId)
        // A channel that does not exist yet counts as enabled, as does a missing
        // NotificationManager; only a channel whose importance is none returns false.
        return channel == null || channel.importance != NotificationManager.IMPORTANCE_NONE
    }

    /**
     * Shared permission-gated dispatch used by every user-visible reminder post.
     * When [notificationsEnabled] is true, [postFn] runs; otherwise [onBlockedFn] runs so the item is
     * persisted as undelivered. Returns [notificationsEnabled].
     */
    internal fun dispatchNotificationWithPermissionCheck(
        notificationsEnabled: Boolean,
        postFn: () -> Unit,
        onBlockedFn: () -> Unit,
    ): Boolean {
        // Exactly one callback runs, synchronously on the caller's thread, and the input flag is
        // returned unchanged, so callers learn whether notify() was attempted.
        return if (notificationsEnabled) {
            postFn()
            true
        } else {
            onBlockedFn()
            false
        }
    }

    /**
     * Persists the reminders that could not be delivered visually because notifications or the
     * matching channel are disabled. SharedPreferences backed so the state survives app restarts.
     */
    private const val PREFS_UNDELIVERED_REMINDERS = "todo_undelivered_reminders"
    private const val KEY_UNDELIVERED_IDS = "undelivered_todo_ids"
    private const val KEY_LATEST_UNDELIVERED_TITLE = "latest_undelivered_title"

    /**
     * Both flows start at 0 and empty and only change through refreshUndeliveredState or the
     * record and clear methods, so after a process start observers see defaults until a refresh
     * runs.
     */
    private val _undeliveredReminderCountFlow = MutableStateFlow(0)
    val undeliveredReminderCountFlow: StateFlow<Int> = _undeliveredReminderCountFlow

    private val _latestUndeliveredTitleFlow = MutableStateFlow<String>("")
    val latestUndeliveredTitleFlow: StateFlow<String> = _latestUndeliveredTitleFlow

    @Synchronized
    fun refreshUndeliveredState(context: Context) {
        // On any exception both flows keep their current values.
        try {
            val prefs = context.getSharedPreferences(PREFS_UNDELIVERED_REMINDERS, Context.MODE_PRIVATE)
            val ids = prefs.getStringSet(KEY_UNDELIVERED_IDS, emptySet()) ?: emptySet()
            _undeliveredReminderCountFlow.value = ids.size
            _latestUndeliveredTitleFlow.value = prefs.getString(KEY_LATEST_UNDELIVERED_TITLE, "") ?: ""
        } catch (_: Exception) {
            // best effort; live UI will continue using current in-memory flow value
        }
    }

    @Synchronized
    internal fun recordUndeliveredReminder(context: Context, todoId: Long, title: String) {
        try {
            val prefs = context.getSharedPreferences(PREFS_UNDELIVERED_REMINDERS, Context.MODE_PRIVATE)
            val current = prefs.getStringSet(KEY_UNDELIVERED_IDS, emptySet()) ?: emptySet()
            // The set from getStringSet must not be modified in place, so a copy is edited and
            // written back. Adding an id already present keeps the size, e.g. {"5"} plus 5 stays
            // at 1, while the latest title is still overwritten.
            val next = current.toMutableSet().apply { add(todoId.toString()) }
            // apply() writes to disk asynchronously, but the in-memory preferences change at once,
            // so a later read in this process sees the new set.
            prefs.edit()
                .putStringSet(KEY_UNDELIVERED_IDS, next)
                .putString(KEY_LATEST_UNDELIVERED_TITLE, title)
                .apply()
            // Flows change only after the edit is queued; if anything above throws, they keep
            // their old values.
            _undeliveredReminderCountFlow.value = next.size
            _latestUndeliveredTitleFlow.value = title
        } catch (e: Exception) {
            android.util.Log.w("TodoNotificationHelper", "Failed to record undelivered reminder $todoId", e)
        }
    }

    @Synchronized
    fun clearUndeliveredReminders(context: Context) {
        try {
            context.getSharedPreferences(PREFS_UNDELIVERED_REMINDERS, Context.MODE_PRIVATE).edit().clear().apply()
        } catch (_: Exception) {
        }
        // Flows are reset even when clearing the file threw, so observers see nothing pending.
        _undeliveredReminderCountFlow.value = 0
        _latestUndeliveredTitleFlow.value = ""
    }

    @Synchronized
    internal fun clearUndeliveredReminderForTodo(context: Context, todoId: Long) {
        try {
            val prefs = context.getSharedPreferences(PREFS_UNDELIVERED_REMINDERS, Context.MODE_PRIVATE)
            val current = prefs.getStringSet(KEY_UNDELIVERED_IDS, emptySet()) ?: emptySet()
            val next = current.toMutableSet().apply { remove(todoId.toString()) }
            if (next.size != current.size) {
                val editor = prefs.edit().putStringSet(KEY_UNDELIVERED_IDS, next)
                // The title is removed only once the set is empty; removing one of several ids
                // leaves the last recorded title as it is.
                if (next.isEmpty()) {
                    editor.remove(KEY_LATEST_UNDELIVERED_TITLE)
                }
                editor.apply()
                _undeliveredReminderCountFlow.value = next.size
                if (next.isEmpty()) {
                    _latestUndeliveredTitleFlow.value = ""
                }
            }
        } catch (_: Exception) {
        }
    }

    /**
     * 创建普通待办提醒通道
     */
    fun createNotificationChannel(context: Context) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return

        // Created only when absent; an existing channel keeps the settings it was created with or
        // that the user changed.
        if (notificationManager.getNotificationChannel(CHANNEL_ID_TODO_REMINDERS) == null) {
            val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()

            val channel = NotificationChannel(
                CHANNEL_ID_TODO_REMINDERS,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = CHANNEL_DESCRIPTION
                enableLights(true)
                enableVibration(true)
                // Delay 0, vibrate 300 ms, pause 200 ms, vibrate 300 ms; the builder in
                // showTodoReminderNotification sets the same pattern.
                vibrationPattern = longArrayOf(0, 300, 200, 300)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                setSound(defaultSoundUri, audioAttributes)
            }
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * 创建紧急通道：删除旧通道，使用 USAGE_ALARM 声音；并依据是否授予勿扰权限设置 bypass
     */
    fun createUrgentNotificationChannel(context: Context) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return

        // 删除弃用的旧通道
        val deprecated = listOf(
            "urgent_alerts_channel",
            "urgent_alerts_v2",
            "urgent_alerts_v3",
            "urgent_alerts_v4"
        )
        // Each listed id is deleted on every call, and a failure for one id is ignored so the rest
        // are still tried.
        deprecated.forEach { old ->
            try {
                notificationManager.deleteNotificationChannel(old)
            } catch (_: Exception) {
            }
        }

        val dndGranted = AutoStartHelper.isNotificationPolicyAccessGranted(context)
        val targetId = if (dndGranted) CHANNEL_ID_URGENT_ALERTS_DND else CHANNEL_ID_URGENT_ALERTS_BASE
        if (notificationManager.getNotificationChannel(targetId) == null) {
            // Falls back to the default notification sound when no default alarm sound is
            // available.
            val ringtoneUri =
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                    ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

            val audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()

            val channel = NotificationChannel(
                targetId,
                CHANNEL_URGENT_NAME,
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = CHANNEL_URGENT_DESCRIPTION
                enableLights(true)
                lightColor = android.graphics.Color.RED
                enableVibration(true)
                vibrationPattern = longArrayOf(0, 800, 300, 800, 300)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                setSound(ringtoneUri, audioAttributes)
                // Do Not Disturb bypass is set only on the channel created with the DND id, so the
                // id always tells which variant exists.
                if (dndGranted) setBypassDnd(true)
            }
            notificationManager.createNotificationChannel(channel)
        }

        // 已授予勿扰权限时，若无活动通知使用基础通道，则删除基础通道
        if (dndGranted) {
            try {
                // With access granted the base channel is removed, except while an active
                // notification of this app still uses it; any failure here is ignored and the base
                // channel stays.
                val activeNotifications = notificationManager.activeNotifications
                val hasBase = activeNotifications.any { it.notification.channelId == CHANNEL_ID_URGENT_ALERTS_BASE }
                if (!hasBase) {
                    notificationManager.deleteNotificationChannel(CHANNEL_ID_URGENT_ALERTS_BASE)
                }
            } catch (_: Exception) {}
        }
    }

    /**
     * 弹出待办普通系统通知
     */
    fun showTodoReminderNotification(
        context: Context,
        todoId: Long,
        title: String,
        description: String,
        dueDate: String?
    ): Boolean {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        if (notificationManager == null) {
            android.util.Log.w("TodoNotificationHelper", "NotificationManager unavailable; cannot post reminder for todo $todoId")
            // No manager means delivery is impossible; record durable signal.
            recordUndeliveredReminder(context, todoId, title)
            return false
        }
        // Ensures the channel exists before notify() and before its enabled state is read below.
        createNotificationChannel(context)

        // 构建点击进入应用待办激活 Intent
        val openAppIntent = Intent(context, online.rendatra.hub.MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("NAVIGATE_TO", "todo")
        }
        val openAppPendingIntent = PendingIntent.getActivity(
            context,
            stableNotificationId(todoId, RequestSlot.NOTIFICATION_AND_CONTENT),
            openAppIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // 标为完成 Action Intent
        val completeIntent = Intent(context, TodoActionReceiver::class.java).apply {
            action = ACTION_COMPLETE_TODO
            putExtra(EXTRA_TODO_ID, todoId)
        }
        val completePendingIntent = PendingIntent.getBroadcast(
            context,
            stableNotificationId(todoId, RequestSlot.ACTION_COMPLETE),
            completeIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // 稍后 15 分钟提醒 Action Intent
        val snoozeIntent = Intent(context, TodoActionReceiver::class.java).apply {
            // Unlike the complete intent, the snooze intent carries title, description and due
            // date as well as the id.
            action = ACTION_SNOOZE_TODO
            putExtra(EXTRA_TODO_ID, todoId)
            putExtra(EXTRA_TODO_TITLE, title)
            putExtra(EXTRA_TODO_DESC, description)
            putExtra(EXTRA_TODO_DUE_DATE, dueDate)
        }
        val snoozePendingIntent = PendingIntent.getBroadcast(
            context,
            stableNotificationId(todoId, RequestSlot.ACTION_SNOOZE),
            snoozeIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // 格式化文本
        val formattedDue = DateTimeUtils.formatIsoToLocal(dueDate)
        val cleanDesc = stripSyncTag(description)
        // Three forms: due time plus description, due time alone, or the description alone with a
        // fixed fallback when it is blank too; the blank checks use the description after
        // stripSyncTag and the text returned by formatIsoToLocal.
        val bodyText = if (formattedDue.isNotBlank()) {
            if (cleanDesc.isNotBlank()) "⏰ 截止: $formattedDue · $cleanDesc"
            else "⏰ 截止时间: $formattedDue"
        } else {
            cleanDesc.ifBlank { "任务到期提醒" }
        }

        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        val notification = NotificationCompat.Builder(context, CHANNEL_ID_TODO_REMINDERS)
            .setSmallIcon(R.drawable.ic_quick_memo)
            .setContentTitle("待办到期：$title")
            .setContentText(bodyText)
            .setStyle(NotificationCompat.BigTextStyle().bigText(bodyText))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setSound(soundUri)
            .setVibrate(longArrayOf(0, 300, 200, 300))
            .setAutoCancel(true)
            .setContentIntent(openAppPendingIntent)
            .addAction(0, "标为完成", completePendingIntent)
            .addAction(0, "稍后 15 分钟", snoozePendingIntent)
            .build()

        // Only call notify() when notifications and the channel are allowed; otherwise record a
        // durable undelivered indicator.
        val allowed = NotificationManagerCompat.from(context).areNotificationsEnabled() &&
            isNotificationChannelEnabled(context, CHANNEL_ID_TODO_REMINDERS)
        return dispatchNotificationWithPermissionCheck(
            notificationsEnabled = allowed,
            postFn = {
                notificationManager.notify(stableNotificationId(todoId, RequestSlot.NOTIFICATION_AND_CONTENT), notification)
                clearUndeliveredReminderForTodo(context, todoId)
            },
            onBlockedFn = {
                android.util.Log.w("TodoNotificationHelper", "Notifications disabled; standard reminder suppressed for todo $todoId ($title)")
                recordUndeliveredReminder(context, todoId, title)
            },
        )
    }

    /**
     * 弹出待办紧急全屏通知
     */
    fun showUrgentFullScreenNotification(
        context: Context,
        todoId: Long,
        title: String,
        description: String,
        dueDate: String?
    ): Boolean {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        if (notificationManager == null) {
            android.util.Log.w("TodoNotificationHelper", "NotificationManager unavailable; cannot post urgent notification for todo $todoId")
            recordUndeliveredReminder(context, todoId, title)
            return false
        }
        // Run before the channel id is read below, so the notification targets a channel that
        // exists.
        createUrgentNotificationChannel(context)

        // 构建全屏拦截活动 Intent
        val fullScreenIntent = Intent(context, TodoAlertActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra(EXTRA_TODO_ID, todoId)
            putExtra(EXTRA_TODO_TITLE, title)
            putExtra(EXTRA_TODO_DESC, description)
            putExtra(EXTRA_TODO_DUE_DATE, dueDate)
            putExtra(EXTRA_IS_URGENT, true)
        }
        val fullScreenPendingIntent = PendingIntent.getActivity(
            context,
            stableNotificationId(todoId, RequestSlot.URGENT_FULL_SCREEN),
            fullScreenIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // 标为完成 Action Intent
        val completeIntent = Intent(context, TodoActionReceiver::class.java).apply {
            action = ACTION_COMPLETE_TODO
            putExtra(EXTRA_TODO_ID, todoId)
        }
        val completePendingIntent = PendingIntent.getBroadcast(
            context,
            stableNotificationId(todoId, RequestSlot.ACTION_COMPLETE),
            completeIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // 稍后 10 分钟提醒 Action Intent
        val snoozeIntent = Intent(context, TodoActionReceiver::class.java).apply {
            action = ACTION_SNOOZE_TODO
            putExtra(EXTRA_TODO_ID, todoId)
            putExtra(EXTRA_TODO_TITLE, title)
            putExtra(EXTRA_TODO_DESC, description)
            putExtra(EXTRA_TODO_DUE_DATE, dueDate)
            // EXTRA_IS_URGENT is set here but not on the standard snooze intent, which is what
            // tells the two snooze intents apart.
            putExtra(EXTRA_IS_URGENT, true)
        }
        val snoozePendingIntent = PendingIntent.getBroadcast(
            context,
            stableNotificationId(todoId, RequestSlot.ACTION_SNOOZE),
            snoozeIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // 格式化文本
        val formattedDue = DateTimeUtils.formatIsoToLocal(dueDate)
        val cleanDesc = stripSyncTag(description)
        val bodyText = if (formattedDue.isNotBlank()) {
            if (cleanDesc.isNotBlank()) "截止: $formattedDue · $cleanDesc"
            else "截止时间: $formattedDue"
        } else {
            cleanDesc.ifBlank { "待办已到期" }
        }

        // 取警报使用响铃
        val ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        val channelId = getUrgentAlertsChannelId(context)

        // setOngoing(true) with setAutoCancel(false) keeps the alert shown until it is cancelled
        // by id, for example through cancelNotification. The full-screen intent also serves as the
        // content intent, so tapping opens the same alert activity.
        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_quick_memo)
            .setContentTitle("到期提醒：$title")
            .setContentText(bodyText)
            .setStyle(NotificationCompat.BigTextStyle().bigText("待办已到期\n$bodyText"))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setSound(ringtoneUri, AudioManager.STREAM_ALARM)
            .setVibrate(longArrayOf(0, 800, 300, 800, 300))
            .setFullScreenIntent(fullScreenPendingIntent, true)
            .setContentIntent(fullScreenPendingIntent)
            .setOngoing(true)
            .setAutoCancel(false)
            .addAction(0, "标为完成", completePendingIntent)
            .addAction(0, "稍后 10 分钟", snoozePendingIntent)
            .build()

        // Gate the visual notify through the permission check helper; when notifications or the
        // urgent channel are disabled, record a durable "undelivered" signal instead.
        val allowed = NotificationManagerCompat.from(context).areNotificationsEnabled() &&
            isNotificationChannelEnabled(context, channelId)
        return dispatchNotificationWithPermissionCheck(
            notificationsEnabled = allowed,
            postFn = {
                notificationManager.notify(stableNotificationId(todoId, RequestSlot.NOTIFICATION_AND_CONTENT), notification)
                clearUndeliveredReminderForTodo(context, todoId)
            },
            onBlockedFn = {
                android.util.Log.w("TodoNotificationHelper", "Notifications disabled; urgent visual notification suppressed for todo $todoId ($title)")
                recordUndeliveredReminder(context, todoId, title)
            },
        )
    }

    /**
     * 取消待办的系统通知。
     * 同时取消"稳定 hash"id 和旧的"todoId.toInt()"id。
     */
    fun cancelNotification(context: Context, todoId: Long) {
        // Always clear the undelivered-reminder signal for this todo.
        clearUndeliveredReminderForTodo(context, todoId)

        // The undelivered entry was already cleared above, so it is removed even when no manager
        // is available.
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        val stableId = stableNotificationId(todoId, RequestSlot.NOTIFICATION_AND_CONTENT)
        notificationManager.cancel(stableId)
        val legacyId = todoId.toInt()
        if (legacyId != stableId) {
            notificationManager.cancel(legacyId)
        }
    }
}
