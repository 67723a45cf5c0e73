package online.rendatra.hub.core.notification

import android.app.ActivityManager
import android.content.Context
import android.provider.Settings

object TodoAlarmFallbackPolicy {
    fun canBypassBackgroundLaunchRestriction(context: Context): Boolean {
        val isForeground = try {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            val pkg = context.packageName
            am?.runningAppProcesses?.any {
                it.processName == pkg && it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
            } ?: false
        } catch (_: Exception) { false }
        // Either a foreground process or overlay permission is enough, and any exception counts as
        // false.
        return isForeground || try {
            Settings.canDrawOverlays(context)
        } catch (_: Exception) { false }
    }

    fun shouldTriggerFallbackAlarm(
        notificationsEnabled: Boolean,
        channelEnabled: Boolean = true,
        canUseFullScreen: Boolean,
        canBypassBal: Boolean,
        directLaunchThrown: Boolean,
        isAlreadyAlerting: Boolean,
    ): Boolean {
        // Example: with notifications off this returns true. With everything enabled, canBypassBal
        // true and no launch exception, it returns false.
        if (!notificationsEnabled || !channelEnabled || !canUseFullScreen) return true
        return (!canBypassBal || directLaunchThrown) && !isAlreadyAlerting
    }
}
