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
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import online.rendatra.hub.HubApplication
import online.rendatra.hub.MainActivity
import online.rendatra.hub.core.datastore.TokenManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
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
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<HubApplication>()
    private val http = OkHttpClient()
    private lateinit var controller: ActivityController<MainActivity>

    @Before
    fun setUp() {
        http.newCall(Request.Builder().url("http://standin.control/reset").build()).execute().close()
        // The settings store lives as long as the test process; each test starts signed out.
        runBlocking { TokenManager.getInstance()!!.clearMemosAuth() }
    }

    @After
    fun tearDown() {
        controller.pause().stop().destroy()
    }

    @Test
    fun m1ListShowsServerMemosAndTagFilters() {
        openMemosTab()
        signIn("demo", "demo-password")
        waitForText("Walked along the river", substring = true)
        waitForText("Welcome to the diary", substring = true)
        tap("hello")
        eventually { count("Walked along the river") == 0 }
        assertEquals(1, count("Welcome to the diary"))
        tap("hello")
        waitForText("Walked along the river", substring = true)
    }

    @Test
    fun m2RegisterSignOutSignInAndWrongPasswordShowsError() {
        openMemosTab()
        tapDesc("账号")
        tap("没有账号？去注册")
        fillCredentials("alice", "alice-pw")
        tap("注册")
        accountShows("alice")
        tap("退出登录")
        eventually { count("本地私密模式 · 登录云端同步") == 1 }

        tapDesc("账号")
        fillCredentials("alice", "wrong-pw")
        tap("登录")
        waitForText("HTTP 401", substring = true)
        compose.onAllNodes(hasSetTextAction())[1].performTextReplacement("alice-pw")
        settle()
        tap("登录")
        accountShows("alice")
    }

    @Test
    fun m3WriteWithImageThenEditCopyDelete() {
        openMemosTab()
        signIn("demo", "demo-password")
        waitForText("Walked along the river", substring = true)
        tapDesc("写日记")
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("Picnic by the lake #outing")
        settle()
        tap("相册")
        val shadow = shadowOf(controller.get())
        val request = shadow.nextStartedActivityForResult
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(pngUri()))
        waitForText("已选 1 张照片")
        tap("发布")
        eventually { count("发布") == 0 }
        waitForText("Picnic by the lake #outing", substring = true)
        // The photo was uploaded as attachment 1 and the memo lists it.
        assertEquals(200, status("https://memos.invalid/file/attachments/1"))
        compose.onNodeWithContentDescription("图片1").assertExists()

        menuOfNewest("编辑")
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("Picnic moved indoors")
        settle()
        tap("保存")
        eventually { count("编辑日记") == 0 }
        waitForText("Picnic moved indoors")
        menuOfNewest("复制")
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip, clip.contains("Picnic moved indoors"))

        menuOfNewest("删除")
        tap("删除")
        eventually { count("Picnic moved indoors") == 0 }
        assertTrue(!memosOnServer().contains("Picnic"))
    }

    @Test
    fun m4ConvertToTodoWithAiCreatesVikunjaTask() {
        TokenManager.getInstance()!!.cachedVikunjaToken = "stand-in-token"
        openMemosTab()
        signIn("demo", "demo-password")
        waitForText("Walked along the river", substring = true)
        menuOfNewest("转待办")
        tap("智能分析")
        waitForText("重新分析")
        tap("创建任务")
        eventually { count("转为待办") == 0 }
        val tasks = http.newCall(
            Request.Builder().url("https://todo.personal-site.example/api/v1/tasks/all")
                .header("Authorization", "Bearer stand-in-token").build()
        ).execute().use { it.body!!.string() }
        assertTrue(tasks, tasks.contains("Walked along the river") && tasks.contains("由 AI 助手分析提炼"))
    }

    @Test
    fun m6ImageOpensInFullScreenViewer() {
        val token = signInOnServer()
        val attachment = post("https://memos.invalid/api/v1/attachments", token,
            JSONObject().put("filename", "a.png").put("type", "image/png").put("content", "iVBORw0KGgo="))
        post("https://memos.invalid/api/v1/memos", token, JSONObject().put("content", "Sunset photo")
            .put("visibility", "PRIVATE").put("attachments", org.json.JSONArray().put(JSONObject().put("name", attachment.getString("name")))))
        openMemosTab()
        signIn("demo", "demo-password")
        waitForText("Sunset photo")
        tapDesc("图片1")
        waitForText("1/1")
    }

    /** Fault: a refresh answered 401 (the server forgot the token) raises the session-expired banner. */
    @Test
    fun expiredSessionOnRefreshShowsBanner() {
        openMemosTab()
        signIn("demo", "demo-password")
        waitForText("Walked along the river", substring = true)
        http.newCall(Request.Builder().url("http://standin.control/reset").build()).execute().close()
        compose.onAllNodes(hasScrollToIndexAction() and hasAnyDescendant(hasText("Welcome to the diary", substring = true)))
            .onLast().performTouchInput { swipeDown() }
        settle()
        waitForText("登录会话已过期，请重新登录")
        tap("忽略")
        eventually { count("登录会话已过期，请重新登录") == 0 }
    }

    private fun openMemosTab() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.onNode(hasText("日记") and isSelectable()).performClick()
        compose.waitForIdle()
        waitForText("本地私密模式 · 登录云端同步")
    }

    private fun signIn(user: String, password: String) {
        tapDesc("账号")
        fillCredentials(user, password)
        tap("登录")
        eventually { count("本地私密模式 · 登录云端同步") == 0 }
    }

    private fun fillCredentials(user: String, password: String) {
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(user)
        settle()
        compose.onAllNodes(hasSetTextAction())[1].performTextInput(password)
        settle()
    }

    private fun accountShows(user: String) {
        eventually { count("本地私密模式 · 登录云端同步") == 0 }
        // The account actions wait for the refresh that follows a sign-in.
        waitForText("Walked along the river", substring = true)
        tapDesc("账号")
        waitForText("当前账号: $user")
    }

    private fun menuOfNewest(action: String) {
        compose.onAllNodesWithContentDescription("更多").onFirst().performClick()
        settle()
        compose.onNodeWithText(action).performClick()
        settle()
    }

    private fun pngUri(): Uri {
        val file = File(app.cacheDir, "pick.png")
        file.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    private fun signInOnServer(): String = post(
        "https://memos.invalid/api/v1/auth/signin", null,
        JSONObject().put("passwordCredentials", JSONObject().put("username", "demo").put("password", "demo-password"))
    ).getString("accessToken")

    private fun post(url: String, token: String?, body: JSONObject): JSONObject {
        val req = Request.Builder().url(url).post(body.toString().toRequestBody("application/json".toMediaType()))
        token?.let { req.header("Authorization", "Bearer $it") }
        return http.newCall(req.build()).execute().use { JSONObject(it.body!!.string()) }
    }

    private fun memosOnServer(): String {
        val token = signInOnServer()
        return http.newCall(Request.Builder().url("https://memos.invalid/api/v1/memos").header("Authorization", "Bearer $token").build())
            .execute().use { it.body!!.string() }
    }

    private fun status(url: String): Int = http.newCall(Request.Builder().url(url).build()).execute().use { it.code }

    private fun count(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size

    private fun waitForText(text: String, substring: Boolean = false) =
        eventually { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    private fun tap(text: String) {
        compose.onNodeWithText(text).performClick()
        settle()
    }

    private fun tapDesc(description: String) {
        compose.onNodeWithContentDescription(description).performClick()
        settle()
    }

    private fun settle() {
        compose.mainClock.advanceTimeBy(500)
        compose.waitForIdle()
    }

    private fun eventually(condition: () -> Boolean) {
        repeat(200) {
            settle()
            if (condition()) return
            Thread.sleep(100)
        }
        fail("condition not met in 20 s")
    }
}
