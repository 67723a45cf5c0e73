package online.rendatra.hub.ui.todo

import android.provider.Settings
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import online.rendatra.hub.HubApplication
import online.rendatra.hub.MainActivity
import online.rendatra.hub.core.database.AppDatabase
import online.rendatra.hub.core.database.PendingActionEntity
import online.rendatra.hub.core.datastore.TokenManager
import online.rendatra.hub.core.sync.OfflineSyncWorker
import online.rendatra.hub.eventually
import online.rendatra.hub.settle
import online.rendatra.hub.standIn
import online.rendatra.hub.waitForText
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/**
 * The Todo tab (T1, T2, T3, T6) on the real HubApplication and MainActivity against the stand-in's
 * Vikunja. The app has no screen that stores the Vikunja token (it is built in on real devices and
 * empty in this copy, which means local-only mode), so each test provisions one as the device would.
 */
@RunWith(RobolectricTestRunner::class)
// No width qualifier: with one, a text field in a dialog never settles under Robolectric (robolectric#8460).
@Config(qualifiers = "h891dp")
class TodoDashboardTest {
    /**
     * An empty rule, because start() builds MainActivity itself.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<HubApplication>()
    private val http = OkHttpClient()
    /**
     * Null until start() runs. tearDown and t6 use safe calls on it.
     */
    private var controller: ActivityController<MainActivity>? = null

    @Before
    fun setUp() {
        standIn("/reset")
        TokenManager.getInstance()!!.cachedVikunjaToken = "stand-in-token"
    }

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
        // With no hosts listed, nothing is marked down, which undoes any /down?hosts= a test left
        // behind.
        standIn("/down")
    }

    @Test
    fun t1DashboardListsServerTodosWithCompletedGroupAndWeather() {
        start()
        compose.waitForText("Submit the lab report")
        compose.waitForText("Book the Sunday train ticket")
        // A completed task stays hidden until its group is expanded, and the reset data has
        // exactly one such task.
        assertTrue(compose.onAllNodesWithText("Renew the site certificate").fetchSemanticsNodes().isEmpty())
        compose.onNodeWithText("已完成 (1)").performClick()
        compose.waitForText("Renew the site certificate")
        // The weather card is checked only by its temperature unit.
        compose.waitForText("°C", substring = true)
    }

    @Test
    fun t2AddEditToggleDeleteAndOfflineAddSyncsLater() {
        start()
        compose.waitForText("Submit the lab report")

        // An empty title is refused by the dialog; then a todo with a due date, and an urgent one.
        compose.onNodeWithContentDescription("新建待办").performClick()
        compose.waitForText("保存")
        compose.onNodeWithText("保存").performClick()
        compose.settle()
        // The dialog stays open after the empty-title attempt and shows the error.
        compose.onNodeWithText("标题不能为空").assertExists()
        compose.onNodeWithText("标题").performTextInput("Buy milk")
        compose.settle()
        // The due date is typed as yyyy-MM-dd HH:mm, and the next check needs only the server's
        // due_date to begin with that date.
        compose.onNodeWithText("截止时间").performTextInput("2030-01-02 09:30")
        compose.settle()
        save()
        compose.eventually { serverTasks()["Buy milk"]?.optString("due_date")?.startsWith("2030-01-02") == true }
        compose.onNodeWithContentDescription("新建待办").performClick()
        compose.waitForText("保存")
        compose.onNodeWithText("标题").performTextInput("Call the landlord")
        compose.settle()
        // The switch is found as the toggleable node next to the urgent label.
        compose.onNode(isToggleable() and hasAnySibling(hasText("紧急（全屏强提醒）"))).performClick()
        compose.settle()
        save()
        // The urgent flag reaches the server inside the task description.
        compose.eventually { serverTasks()["Call the landlord"]?.optString("description")?.contains("urgent") == true }

        // Edit, open the detail, toggle done.
        compose.onNode(hasContentDescription("编辑") and hasParent(hasText("Buy milk", substring = true))).performClick()
        compose.waitForText("编辑待办")
        // Targets the editable field that currently holds the old title.
        compose.onNode(hasSetTextAction() and hasText("Buy milk")).performTextReplacement("Buy oat milk")
        compose.settle()
        save()
        compose.eventually { "Buy oat milk" in serverTasks() }
        compose.waitForText("Buy oat milk", substring = true)
        compose.onNodeWithText("Buy oat milk").performClick()
        compose.settle()
        compose.waitForText("状态：未完成")
        compose.onNodeWithText("关闭").performClick()
        compose.settle()
        // Toggles the row's checkbox, which moves the task into the completed group, so the count
        // goes from 1 to 2.
        compose.onNode(isToggleable() and hasParent(hasText("Buy oat milk", substring = true))).performClick()
        compose.settle()
        compose.eventually { serverTasks()["Buy oat milk"]?.optBoolean("done") == true }
        compose.waitForText("已完成 (2)")

        // Offline: the add gets a temp id and a queued CREATE (pending banner), a toggle queues behind
        // it; after the server is back a pull to refresh syncs both.
        standIn("/down?hosts=todo.personal-site.example")
        compose.onNodeWithContentDescription("新建待办").performClick()
        compose.waitForText("保存")
        compose.onNodeWithText("标题").performTextInput("Offline task")
        compose.settle()
        save()
        compose.waitForText("1 条改动等待同步")
        compose.onNode(isToggleable() and hasParent(hasText("Offline task", substring = true))).performClick()
        compose.settle()
        // The toggle of the queued task adds a second pending change behind the CREATE.
        compose.waitForText("2 条改动等待同步")
        standIn("/down")
        // The last scrollable node is the list, and swiping down on it triggers pull to refresh.
        compose.onAllNodes(hasScrollToIndexAction()).onLast().performTouchInput { swipeDown() }
        // A done flag on the server shows that both the CREATE and the toggle arrived.
        compose.eventually { serverTasks()["Offline task"]?.optBoolean("done") == true }
        compose.eventually { compose.onAllNodesWithText("条改动等待同步", substring = true).fetchSemanticsNodes().isEmpty() }

        // Delete (after a confirm).
        compose.onNode(hasContentDescription("删除") and hasParent(hasText("Book the Sunday train ticket", substring = true))).performClick()
        compose.settle()
        // The icon is matched by content description and this button by its text, so this click
        // confirms the delete.
        compose.onNodeWithText("删除").performClick()
        compose.settle()
        compose.eventually { "Book the Sunday train ticket" !in serverTasks() }
    }

    @Test
    fun t3DeadLetterBannerRetrySyncsTheAction() {
        // Seeding happens before start() so the banner is there on launch.
        seedToggleOfTask1(deadLetter = true)
        start()
        compose.waitForText("1 条离线操作同步失败")
        compose.onNodeWithText("重试").performClick()
        // Retrying sends the seeded toggle, so task 1 becomes done and the completed count rises
        // to 2.
        compose.eventually { serverTasks()["Submit the lab report"]?.optBoolean("done") == true }
        compose.eventually { compose.onAllNodesWithText("1 条离线操作同步失败").fetchSemanticsNodes().isEmpty() }
        compose.waitForText("已完成 (2)")
    }

    /** A dead letter is not replayed by a normal sync pass, and clearing asks first. */
    @Test
    fun t3DeadLetterStaysOutOfSyncAndClearsOnlyAfterConfirm() {
        seedToggleOfTask1(deadLetter = true)
        start()
        compose.waitForText("1 条离线操作同步失败")
        // A normal sync pass runs here, and the final assertion shows that it did not replay the
        // dead letter.
        compose.onAllNodes(hasScrollToIndexAction()).onLast().performTouchInput { swipeDown() }
        compose.onNodeWithText("清除").performClick()
        // Cancelling the confirm leaves the dead letter in place.
        compose.onNodeWithText("取消").performClick()
        compose.waitForText("1 条离线操作同步失败")
        compose.onNodeWithText("清除").performClick()
        compose.onNodeWithText("确认清除").performClick()
        compose.eventually { compose.onAllNodesWithText("1 条离线操作同步失败").fetchSemanticsNodes().isEmpty() }
        // Clearing removes the action without sending it, so the task stays undone on the server.
        assertEquals(false, serverTasks()["Submit the lab report"]?.optBoolean("done"))
    }

    /** A sync run that fails on the network asks for a retry, and the retried run sends the action. */
    @Test
    fun t3RunAfterANetworkFailureSendsTheQueuedActionOnRetry() {
        seedToggleOfTask1(deadLetter = false)
        standIn("/down?hosts=todo.personal-site.example")
        // With the host down, the worker asks WorkManager to retry instead of failing.
        assertEquals(ListenableWorker.Result.retry(), runSync())
        standIn("/down")
        assertEquals(ListenableWorker.Result.success(), runSync())
        assertEquals(true, serverTasks()["Submit the lab report"]?.optBoolean("done"))
    }

    @Test
    fun t6KeepAliveRowsShowAndOpenTheirSettings() {
        start()
        compose.waitForText("Submit the lab report")
        compose.onNodeWithContentDescription("保活引导").performClick()
        compose.waitForText("1. 应用外弹窗 (悬浮窗)")
        compose.onNodeWithText("3. 忽略电池优化 (后台保活)").assertExists()
        compose.onNodeWithText("去开启").performClick()
        // The first row's button opens the overlay-permission settings.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity.action)
        // Visiting the manual setting marks that row as configured.
        compose.onNodeWithText("手动设置").performClick()
        compose.waitForText("已配置")

        // The app started again remembers that the auto-start screen was visited.
        controller?.pause()?.stop()?.destroy()
        start()
        compose.waitForText("Submit the lab report")
        compose.onNodeWithContentDescription("保活引导").performClick()
        compose.waitForText("已配置")
    }

    private fun start() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    private fun seedToggleOfTask1(deadLetter: Boolean) = runBlocking {
        val db = Room.databaseBuilder(app, AppDatabase::class.java, "hub_database").build()
        db.pendingActionDao().insertAction(
            PendingActionEntity(
                entityType = "TODO", actionType = "TOGGLE_DONE", localEntityId = "1",
                payloadJson = """{"done":true}""", isDeadLetter = deadLetter, lastError = "HTTP 503",
            )
        )
        db.close()
    }

    private fun runSync(): ListenableWorker.Result = runBlocking {
        // Builds the worker with the app's worker factory so its dependencies are supplied, then
        // calls doWork directly without scheduling through WorkManager.
        TestListenableWorkerBuilder<OfflineSyncWorker>(app).setWorkerFactory(app.workerFactory).build().doWork()
    }

    /** Saves the open add/edit dialog and waits until it has closed. */
    private fun save() {
        compose.onNodeWithText("保存").performClick()
        // The dialog counts as closed once no node shows the save text.
        compose.eventually { compose.onAllNodesWithText("保存").fetchSemanticsNodes().isEmpty() }
    }

    /** The stand-in Vikunja's tasks by title. */
    private fun serverTasks(): Map<String, org.json.JSONObject> {
        // per_page=500 brings every task back in one page.
        val request = Request.Builder().url("https://todo.personal-site.example/api/v1/tasks?per_page=500")
            .header("Authorization", "Bearer stand-in-token").build()
        val body = http.newCall(request).execute().use { it.body!!.string() }
        val array = JSONArray(body)
        // Keyed by title, so when titles repeat, the later task replaces the earlier one.
        return (0 until array.length()).map { array.getJSONObject(it) }.associateBy { it.getString("title") }
    }

}
