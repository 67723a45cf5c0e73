/*
 * NOT YET BUILT - temporary, like ui/navigation/PendingScreens.kt: stand-ins for the reminder
 * components whose real files are still on the not-yet-built list (the reminders issue, T4), so that
 * TodoAlarmScheduler and TodoNotificationHelper can name them in their intents. Each entry goes when
 * its real file joins the build; the file is deleted when it is empty.
 */
package online.rendatra.hub.core.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity

class TodoAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {}
}

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {}
}

class TodoActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {}
}

class TodoAlertActivity : ComponentActivity()
