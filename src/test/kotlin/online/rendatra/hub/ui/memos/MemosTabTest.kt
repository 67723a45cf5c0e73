package online.rendatra.hub.ui.memos

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import online.rendatra.hub.HubApplication
import online.rendatra.hub.MainActivity
import online.rendatra.hub.core.datastore.TokenManager
import online.rendatra.hub.core.sync.OfflineSyncWorker
import online.rendatra.hub.eventually
import online.rendatra.hub.settle
import online.rendatra.hub.standIn
import online.rendatra.hub.waitForText
import org.json.JSONArray
import org.json.JSONObject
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

/** The Memos tab (M1-M4, M6) on the real HubApplication and MainActivity against the stand-in's Memos server. */
@RunWith(RobolectricTestRunner::class)
// No width qualifier: with one, a text field in a dialog never settles under Robolectric (robolectric#8460).
@Config(qualifiers = "h891dp")
class MemosTabTest {
    /**
     * An empty rule launches no activity, so each test must call openMemosTab, directly or through
     * openSignedIn, before using the UI.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * The app's own HubApplication instance, used for its cache dir, system services and worker
     * factory.
     */
    private val app = ApplicationProvider.getApplicationContext<HubApplication>()
    /**
     * A plain client without the app's interceptors, used only for direct server setup and checks.
     */
    private val http = OkHttpClient()
    /**
     * Set only by openMemosTab; tearDown reads it, so a test that never opens the tab fails in
     * teardown.
     */
    private lateinit var controller: ActivityController<MainActivity>

    @Before
    fun setUp() {
        standIn("/reset")
        // The settings store lives as long as the test process; each test starts signed out.
        runBlocking { TokenManager.getInstance()!!.clearMemosAuth() }
    }

    @After
    fun tearDown() {
        // Takes the hand-built activity through pause, stop and destroy so nothing from it
        // survives into the next test.
        controller.pause().stop().destroy()
    }

    @Test
    fun m1ListShowsServerMemosAndTagFilters() {
        openSignedIn()
        compose.waitForText("Welcome to the diary", substring = true)
        // Tapping the hello tag filters the list: the river memo disappears while exactly one
        // Welcome memo remains. Tapping the tag again clears the filter and brings the river memo
        // back.
        tap("hello")
        compose.eventually { count("Walked along the river") == 0 }
        assertEquals(1, count("Welcome to the diary"))
        tap("hello")
        compose.waitForText("Walked along the river", substring = true)
    }

    @Test
    fun m2RegisterSignOutSignInAndWrongPasswordShowsError() {
        openMemosTab()
        tapDesc("账号")
        tap("没有账号？去注册")
        fillCredentials("alice", "alice-pw")
        // Registering signs the new account in directly, which accountShows confirms.
        tap("注册")
        accountShows("alice")
        tap("退出登录")
        // Signing out brings back the local private mode line, and the eventually check waits for
        // exactly one.
        compose.eventually { count("本地私密模式 · 登录云端同步") == 1 }

        tapDesc("账号")
        fillCredentials("alice", "wrong-pw")
        tap("登录")
        // A wrong password surfaces the server's 401 as text in the sign-in form.
        compose.waitForText("HTTP 401", substring = true)
        // Field 1 is the password; replacing its text instead of typing avoids appending to the
        // wrong password.
        compose.onAllNodes(hasSetTextAction())[1].performTextReplacement("alice-pw")
        compose.settle()
        tap("登录")
        accountShows("alice")
    }

    @Test
    fun m3WriteWithImageThenEditCopyDelete() {
        openSignedIn()
        startEntry("Picnic by the lake #outing")
        pickPhoto()
        tap("发布")
        // The editor is closed once no 发布 text is left on screen.
        compose.eventually { count("发布") == 0 }
        compose.waitForText("Picnic by the lake #outing", substring = true)
        // The photo was uploaded as attachment 1 and the memo lists it.
        assertEquals(200, status("https://memos.invalid/file/attachments/1"))
        compose.onNodeWithContentDescription("图片1").assertExists()

        menuOfNewest("编辑")
        // In the edit dialog, field 0 holds the memo text, which is replaced as a whole.
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("Picnic moved indoors")
        compose.settle()
        tap("保存")
        // The edit dialog has closed once its 编辑日记 title is gone.
        compose.eventually { count("编辑日记") == 0 }
        compose.waitForText("Picnic moved indoors")
        menuOfNewest("复制")
        // Reads the first item of the system clipboard that the copy action filled.
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip, clip.contains("Picnic moved indoors"))

        menuOfNewest("删除")
        tap("删除")
        compose.eventually { count("Picnic moved indoors") == 0 }
        // Checks the server itself, not just the list, no longer holds any memo containing Picnic.
        assertTrue(!memosOnServer().contains("Picnic"))
    }

    /** M3 offline: the entry stays listed and, once the server is back, the sync worker creates it with its photo. */
    @Test
    fun m3EntryWrittenOfflineReachesServerWhenBack() {
        openSignedIn()
        // The Memos host goes down before writing, so publishing has to fall back to local
        // storage.
        standIn("/down?hosts=memos.invalid")
        startEntry("Written on the train")
        pickPhoto()
        tap("发布")
        compose.waitForText("已暂存本地", substring = true)
        compose.waitForText("Written on the train", substring = true)

        standIn("/down?hosts=")
        // Run off the main thread, which the app's own sync pass (started on saving) may still need.
        val run = TestListenableWorkerBuilder<OfflineSyncWorker>(app).setWorkerFactory(app.workerFactory).build().startWork()
        compose.eventually { run.isDone }
        assertEquals(ListenableWorker.Result.success(), run.get())
        val memo = serverMemo("Written on the train")
        // The memo created by the worker carries exactly one attachment, the photo picked while
        // offline.
        assertEquals(1, memo.getJSONArray("attachments").length())
    }

    /** M5: a weather picked in the editor replaces the automatic one in the saved entry's header. */
    @Test
    fun m5PickedWeatherGoesInTheHeader() {
        openSignedIn()
        startEntry("Rain all day")
        // The weather chip may sit below the fold of the editor, so it is scrolled into view
        // before being picked.
        compose.onNodeWithText("🌧️ 小雨").performScrollTo().performClick()
        tap("发布")
        compose.eventually { count("发布") == 0 }
        val content = serverMemo("Rain all day").getString("content")
        // The header is the first line of the content: it must start with 📅 and end with the
        // picked weather after a · separator.
        assertTrue(content, content.startsWith("📅 ") && content.substringBefore("\n").endsWith(" · 🌧️ 小雨"))
    }

    @Test
    fun m4ConvertToTodoWithAiCreatesVikunjaTask() {
        TokenManager.getInstance()!!.cachedVikunjaToken = "stand-in-token"
        openSignedIn()
        menuOfNewest("转待办")
        tap("智能分析")
        // 重新分析 appears once an analysis result is on screen, so the task can be created from it.
        compose.waitForText("重新分析")
        tap("创建任务")
        // The dialog has closed once its 转为待办 title is gone.
        compose.eventually { count("转为待办") == 0 }
        val tasks = http.newCall(
            Request.Builder().url("https://todo.personal-site.example/api/v1/tasks")
                .header("Authorization", "Bearer stand-in-token").build()
        ).execute().use { JSONArray(it.body!!.string()) }
        // single throws if no task, or more than one, carries the AI marker in its description, so
        // exactly one was created.
        val task = (0 until tasks.length()).map { tasks.getJSONObject(it) }.single { "由 AI 助手分析提炼" in it.getString("description") }
        // The AI took the title from the memo's first line, not from the prompt around it.
        assertTrue(task.toString(), task.getString("title").startsWith("Walked along the river"))
    }

    @Test
    fun m6ImageOpensInFullScreenViewer() {
        // Creates the memo on the server before the app opens: it signs in over HTTP, uploads
        // a.png as an attachment, then posts a private memo that refers to the attachment by its
        // returned name.
        val token = signInOnServer()
        val attachment = post("https://memos.invalid/api/v1/attachments", token,
            JSONObject().put("filename", "a.png").put("type", "image/png").put("content", "iVBORw0KGgo="))
        post("https://memos.invalid/api/v1/memos", token, JSONObject().put("content", "Sunset photo")
            .put("visibility", "PRIVATE").put("attachments", org.json.JSONArray().put(JSONObject().put("name", attachment.getString("name")))))
        openMemosTab()
        signIn("demo", "demo-password")
        compose.waitForText("Sunset photo")
        tapDesc("图片1")
        // The 1/1 counter shows the viewer opened on the memo's only image.
        compose.waitForText("1/1")
    }

    /** Fault: a refresh answered 401 (the server forgot the token) raises the session-expired banner. */
    @Test
    fun expiredSessionOnRefreshShowsBanner() {
        openSignedIn()
        // The reset happens after sign-in, so the app still holds a token the server no longer
        // knows.
        standIn("/reset")
        // Pull-to-refresh goes to the last index-scrollable list that contains the Welcome memo,
        // the memo list itself.
        compose.onAllNodes(hasScrollToIndexAction() and hasAnyDescendant(hasText("Welcome to the diary", substring = true)))
            .onLast().performTouchInput { swipeDown() }
        compose.settle()
        compose.waitForText("登录会话已过期，请重新登录")
        // Dismissing the banner removes it without signing in again.
        tap("忽略")
        compose.eventually { count("登录会话已过期，请重新登录") == 0 }
    }

    private fun openMemosTab() {
        // setup takes the activity through create, start and resume. The controller is kept for
        // tearDown and for the shadow activity in pickPhoto.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Requiring a selectable node picks the navigation tab, not other text that reads 日记.
        compose.onNode(hasText("日记") and isSelectable()).performClick()
        compose.waitForIdle()
        // The local private mode line shows the tab is open and signed out.
        compose.waitForText("本地私密模式 · 登录云端同步")
    }

    private fun openSignedIn() {
        openMemosTab()
        signIn("demo", "demo-password")
        // Sign-in is complete once the server's river memo is listed.
        compose.waitForText("Walked along the river", substring = true)
    }

    /** Opens the diary editor with this text typed in. */
    private fun startEntry(text: String) {
        tapDesc("写日记")
        // Field 0 is the editor's text field once the editor is open.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(text)
        compose.settle()
    }

    private fun signIn(user: String, password: String) {
        tapDesc("账号")
        fillCredentials(user, password)
        tap("登录")
        // Sign-in is taken as done when the local mode line disappears.
        compose.eventually { count("本地私密模式 · 登录云端同步") == 0 }
    }

    private fun fillCredentials(user: String, password: String) {
        // Field 0 is the user name and field 1 the password, each filled with a settle so the next
        // lookup sees the updated tree.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(user)
        compose.settle()
        compose.onAllNodes(hasSetTextAction())[1].performTextInput(password)
        compose.settle()
    }

    private fun accountShows(user: String) {
        compose.eventually { count("本地私密模式 · 登录云端同步") == 0 }
        // The account actions wait for the refresh that follows a sign-in.
        compose.waitForText("Walked along the river", substring = true)
        tapDesc("账号")
        // The account panel names the signed-in user.
        compose.waitForText("当前账号: $user")
    }

    private fun menuOfNewest(action: String) {
        // The first 更多 button belongs to the newest memo at the top of the list, which is the one
        // each caller has just created or acts on.
        compose.onAllNodesWithContentDescription("更多").onFirst().performClick()
        compose.settle()
        compose.onNodeWithText(action).performClick()
        compose.settle()
    }

    private fun pickPhoto() {
        // Tapping 相册 starts a picker for result. The shadow returns that same intent with
        // RESULT_OK and a file URI, as if a photo had been chosen.
        tap("相册")
        val shadow = shadowOf(controller.get())
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(pngUri()))
        compose.waitForText("已选 1 张照片")
    }

    private fun pngUri(): Uri {
        // An 8x8 ARGB bitmap written as PNG into the cache dir; Uri.fromFile gives the file: URI
        // handed back as the pick.
        val file = File(app.cacheDir, "pick.png")
        file.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    /**
     * Signs in over HTTP as demo and returns the access token used as a Bearer token.
     */
    private fun signInOnServer(): String = post(
        "https://memos.invalid/api/v1/auth/signin", null,
        JSONObject().put("passwordCredentials", JSONObject().put("username", "demo").put("password", "demo-password"))
    ).getString("accessToken")

    /**
     * Sends a JSON POST, adds a Bearer header only when a token is given, and parses the response
     * body as a JSON object. use closes the response.
     */
    private fun post(url: String, token: String?, body: JSONObject): JSONObject {
        val req = Request.Builder().url(url).post(body.toString().toRequestBody("application/json".toMediaType()))
        token?.let { req.header("Authorization", "Bearer $it") }
        return http.newCall(req.build()).execute().use { JSONObject(it.body!!.string()) }
    }

    /**
     * Signs in afresh each time, so the list reflects the server even when the app's session has
     * been dropped.
     */
    private fun memosOnServer(): String {
        val token = signInOnServer()
        return http.newCall(Request.Builder().url("https://memos.invalid/api/v1/memos").header("Authorization", "Bearer $token").build())
            .execute().use { it.body!!.string() }
    }

    /**
     * single throws if no memo, or more than one, contains the text.
     */
    private fun serverMemo(text: String): JSONObject {
        val memos = JSONObject(memosOnServer()).getJSONArray("memos")
        return (0 until memos.length()).map { memos.getJSONObject(it) }.single { text in it.getString("content") }
    }

    /**
     * Only the status code is returned; the response is closed unread.
     */
    private fun status(url: String): Int = http.newCall(Request.Builder().url(url).build()).execute().use { it.code }

    /**
     * Counts nodes whose text contains the given text. fetchSemanticsNodes makes no assertion, so
     * a missing text gives 0 instead of a failure.
     */
    private fun count(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size

    private fun tap(text: String) {
        // Each click is followed by a settle so the next lookup sees the screen it produced.
        compose.onNodeWithText(text).performClick()
        compose.settle()
    }

    private fun tapDesc(description: String) {
        compose.onNodeWithContentDescription(description).performClick()
        compose.settle()
    }

}
