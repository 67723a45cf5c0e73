package online.rendatra.hub.core.notification

import android.Manifest
import android.app.AlarmManager
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import dagger.hilt.android.EntryPointAccessors
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import kotlinx.coroutines.runBlocking
import online.rendatra.hub.HubApplication
import online.rendatra.hub.core.datastore.TokenManager
import online.rendatra.hub.data.model.TodoItem
import online.rendatra.hub.standIn
import online.rendatra.hub.widget.TodoGlanceWidget
import online.rendatra.hub.widget.TodoSyncWorker
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm

/** T4: alarms for due todos, the reminder notification and its actions, the urgent alert screen, re-arming at boot. */
@RunWith(RobolectricTestRunner::class)
class TodoReminderTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<HubApplication>()
    private val alarmManager = app.getSystemService(AlarmManager::class.java)!!
    /**
     * A getter, so every read returns the alarms scheduled at that moment.
     */
    private val alarms get() = shadowOf(alarmManager).scheduledAlarms

    @Before
    fun setUp() {
        // Each test starts from a reset server, a cached token equal to the one the helpers send,
        // and the notification permission granted so reminders can be posted.
        standIn("/reset?seed=0")
        TokenManager.getInstance()!!.cachedVikunjaToken = TOKEN
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @Test
    fun dueTodoNotifiesWithDoneAndSnoozeAndBootRearms() {
        val soon = Instant.now().plusSeconds(60)
        val payId = createOnServer("Pay rent", "", soon)
        val callId = createOnServer("Call mom", "", soon)
        // Both tasks fall due 60 s from now, so one sync should arm an alarm for each; the !!
        // fails the test if either is missing.
        assertEquals(ListenableWorker.Result.success(), runSync())
        val payAlarm = alarmFor(payId)!!
        val callAlarm = alarmFor(callId)!!

        shadowOf(alarmManager).fireAlarm(payAlarm)
        val pay = await { notification("Pay rent") }
        assertEquals(listOf("标为完成", "稍后 15 分钟"), pay.actions.map { it.title.toString() })
        pay.actions[0].actionIntent.send()
        await { serverTask(payId).getBoolean("done").takeIf { it } }
        await { (notification("Pay rent") == null).takeIf { it } }

        shadowOf(alarmManager).fireAlarm(callAlarm)
        // The notification may already be posted when fireAlarm returns; otherwise it is awaited.
        // The second action snoozes, which must arm an alarm under the snooze request code and
        // clear the notification.
        notification("Call mom").let { it ?: await { notification("Call mom") } }.actions[1].actionIntent.send()
        await { alarms.firstOrNull { shadowOf(it.operation).requestCode == TodoAlarmScheduler.getSnoozeRequestCode(callId) } }
        assertNull(notification("Call mom"))

        // Its alarm fires after it was marked done: nothing is shown.
        app.sendBroadcast(shadowOf(payAlarm.operation).savedIntent)
        // A fixed wait, not await, because the check is for something that must not appear.
        idleFor(1500)
        assertNull(notification("Pay rent"))

        // A reboot clears every alarm; BOOT_COMPLETED arms the open todo again (done ones stay off).
        alarms.forEach { alarmManager.cancel(it.operation!!) }
        // The broadcast names BootReceiver explicitly. callId is still open after its snooze and
        // payId is done, so only callId should be armed again.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, BootReceiver::class.java))
        await { alarmFor(callId) }
        assertNull(alarmFor(payId))
    }

    @Test
    fun urgentTodoOpensAlertScreenWhoseButtonsWork() {
        val id = createOnServer("Take medicine", "Pills after lunch <!--urgent:1-->", Instant.now().plusSeconds(60))
        runSync()
        shadowOf(alarmManager).fireAlarm(alarmFor(id)!!)
        val alert = await { shadowOf(app).nextStartedActivity }
        assertEquals(TodoAlertActivity::class.java.name, alert.component?.className)
        // Shown over the lock screen, where it asks to dismiss the keyguard.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)

        // Each press launches a fresh alert activity from the same captured intent and waits until
        // that activity finishes. The buttons are checked in order: dismiss (alert stopped, task
        // still open), snooze (snooze alarm armed), then mark done.
        fun press(label: String): TodoAlertActivity {
            val controller = Robolectric.buildActivity(TodoAlertActivity::class.java, alert).setup()
            // The description without its hidden markers.
            compose.onNodeWithText("Pills after lunch").assertExists()
            compose.onNodeWithText(label).performClick()
            await { controller.get().isFinishing.takeIf { it } }
            controller.destroy()
            return controller.get()
        }
        press("关闭提醒")
        assertFalse(UrgentAlarmPlayer.isAlertingFor(id))
        assertFalse(serverTask(id).getBoolean("done"))
        press("稍后 10 分钟")
        assertTrue(alarms.any { shadowOf(it.operation).requestCode == TodoAlarmScheduler.getSnoozeRequestCode(id) })
        press("标为完成")
        assertTrue(serverTask(id).getBoolean("done"))
    }

    @Test
    fun doneWhileVikunjaIsDownIsKeptLocallyAndDismissed() {
        val id = createOnServer("Water plants", "", Instant.now().plusSeconds(60))
        runSync()
        shadowOf(alarmManager).fireAlarm(alarmFor(id)!!)
        val reminder = await { notification("Water plants") }
        // Only the task host goes down, after the reminder is shown. Marking done must still clear
        // the notification and set done on the local Room row.
        standIn("/down?hosts=todo.personal-site.example")
        reminder.actions[0].actionIntent.send()
        await { (notification("Water plants") == null).takeIf { it } }
        val todoDao = EntryPointAccessors.fromApplication(app, TodoGlanceWidget.WidgetEntryPoint::class.java).todoDao()
        assertTrue(runBlocking { todoDao.getTodoById(id)!!.done })
    }

    /** More reminders than one batch holds, the rest due with the last one: each is armed at once. */
    @Test
    fun remindersDueWithTheLastOfAFullBatchAreArmedToo() {
        val due = Instant.now().plusSeconds(600).toString()
        // 101 reminders share one due time. Every one must be armed, and none may be left counted
        // as deferred.
        TodoAlarmScheduler(app).rescheduleAll((1L..101L).map { TodoItem(it, "Todo $it", dueDate = due) })
        assertTrue((1L..101L).all { alarmFor(it) != null })
        assertEquals(0, TodoAlarmScheduler.deferredReminderCountFlow.value)
    }

    private fun runSync(): ListenableWorker.Result = runBlocking {
        // doWork is called directly on a worker built with the app's worker factory, so the sync
        // completes inside runBlocking without WorkManager scheduling.
        TestListenableWorkerBuilder<TodoSyncWorker>(app).setWorkerFactory(app.workerFactory).build().doWork()
    }

    /**
     * An alarm whose intent lacks the extra reads as -1.
     */
    private fun alarmFor(todoId: Long): ScheduledAlarm? =
        alarms.firstOrNull { shadowOf(it.operation).savedIntent.getLongExtra("EXTRA_TODO_ID", -1) == todoId }

    private fun notification(title: String): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .firstOrNull { it.extras.getString(Notification.EXTRA_TITLE)?.endsWith(title) == true }

    companion object {
        const val TOKEN = "test-token"
        const val VIKUNJA = "https://todo.personal-site.example/api/v1"

        /**
         * Pumps the main looper for a fixed wall-clock time, idling every 50 ms.
         */
        fun idleFor(millis: Long) {
            val end = System.currentTimeMillis() + millis
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(50)
            }
        }

        /** Idles the main looper until [probe] gives a value (the receivers finish on Dispatchers.IO). */
        fun <T : Any> await(probe: () -> T?): T {
            // A probe keeps waiting while it returns null; callers turn false into null with
            // takeIf. Gives up after 15 s.
            val end = System.currentTimeMillis() + 15_000
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                probe()?.let { return it }
                Thread.sleep(50)
            }
            throw AssertionError("condition not met in time")
        }

        /**
         * PUTs a JSON task into project 1 and returns the id from the response; due is sent in
         * Instant.toString's ISO-8601 form.
         */
        fun createOnServer(title: String, description: String, due: Instant): Long {
            val c = URL("$VIKUNJA/projects/1/tasks").openConnection() as HttpURLConnection
            c.requestMethod = "PUT"
            c.doOutput = true
            c.setRequestProperty("Authorization", "Bearer $TOKEN")
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use {
                it.write(JSONObject().put("title", title).put("description", description).put("due_date", due.toString()).toString().toByteArray())
            }
            return JSONObject(c.inputStream.bufferedReader().readText()).getLong("id")
        }

        fun serverTask(id: Long): JSONObject {
            val c = URL("$VIKUNJA/tasks/$id").openConnection() as HttpURLConnection
            c.setRequestProperty("Authorization", "Bearer $TOKEN")
            return JSONObject(c.inputStream.bufferedReader().readText())
        }
    }
}
