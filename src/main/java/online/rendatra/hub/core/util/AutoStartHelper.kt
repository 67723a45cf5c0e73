/*
 * Opens the system screens that keep reminders working in the background (notifications, exact
 * alarms, do-not-disturb access, overlay, battery optimisation, vendor auto-start) and remembers
 * whether the user has been through the vendor auto-start screen, which no API can read back.
 */
package online.rendatra.hub.core.util

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log

object AutoStartHelper {
    private const val PREFS = "keep_alive"
    private const val KEY_AUTO_START_CONFIGURED = "auto_start_configured"

    /** Xiaomi / Redmi / POCO (MIUI, HyperOS): these need "background pop-up" and auto-start. */
    @JvmField
    val isXiaomi: Boolean = Build.MANUFACTURER.lowercase() in setOf("xiaomi", "redmi", "poco")

    fun isXiaomi(): Boolean = isXiaomi

    fun getDeviceManufacturerLabel(): String =
        Build.MANUFACTURER.replaceFirstChar { it.uppercase() }.ifBlank { "Android" }

    fun isAutoStartConfigured(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_AUTO_START_CONFIGURED, false)

    fun setAutoStartConfigured(context: Context, configured: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_AUTO_START_CONFIGURED, configured).apply()
    }

    fun isNotificationPolicyAccessGranted(context: Context): Boolean =
        context.getSystemService(NotificationManager::class.java)?.isNotificationPolicyAccessGranted == true

    fun openNotificationSetting(context: Context) = openAppNotificationSettings(context)

    fun openAppNotificationSettings(context: Context) {
        start(context, Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName))
    }

    fun openExactAlarmSetting(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            start(context, Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, packageUri(context)))
        } else {
            openAppDetails(context)
        }
    }

    fun openNotificationPolicyAccessSetting(context: Context) {
        start(context, Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS))
    }

    fun openOverlaySetting(context: Context) {
        start(context, Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, packageUri(context)))
    }

    fun requestIgnoreBatteryOptimizations(context: Context) {
        start(context, Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, packageUri(context)))
    }

    /** MIUI's per-app permission editor (background pop-up, overlay); app details elsewhere. */
    fun openMiuiPermissionEditor(context: Context) {
        val editor = Intent("miui.intent.action.APP_PERM_EDITOR")
            .putExtra("extra_pkgname", context.packageName)
        if (!start(context, editor, quiet = true)) openAppDetails(context)
    }

    /** The vendor's auto-start manager where one is known, else the app's details screen. */
    fun openAutoStartSetting(context: Context) {
        val vendorScreens = listOf(
            ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
            ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
            ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
            ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
        )
        if (vendorScreens.none { start(context, Intent().setComponent(it), quiet = true) }) openAppDetails(context)
    }

    private fun openAppDetails(context: Context) {
        start(context, Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri(context)))
    }

    private fun packageUri(context: Context): Uri = Uri.parse("package:${context.packageName}")

    private fun start(context: Context, intent: Intent, quiet: Boolean = false): Boolean = try {
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (e: Exception) {
        if (!quiet) Log.w("AutoStartHelper", "cannot open ${intent.action ?: intent.component}", e)
        false
    }
}
