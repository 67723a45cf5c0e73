package online.rendatra.hub.ui.share

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import online.rendatra.hub.HubApplication
import online.rendatra.hub.core.datastore.TokenManager
import online.rendatra.hub.eventually
import online.rendatra.hub.standIn
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** O1: ACTION_SEND into ShareTargetActivity, saved as a memo or a todo on the stand-in servers. */
@RunWith(RobolectricTestRunner::class)
// No width qualifier: with one, a text field in a dialog never settles under Robolectric (robolectric#8460).
@Config(qualifiers = "h891dp")
class ShareTargetTest {
    /**
     * An empty rule, because each test launches the activity itself through share().
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<HubApplication>()
    private val http = OkHttpClient()
    /**
     * Null until share() runs. tearDown uses safe calls, so a test that fails earlier still tears
     * down cleanly.
     */
    private var controller: ActivityController<ShareTargetActivity>? = null
    private lateinit var memosToken: String

    @Before
    fun setUp() {
        standIn("/reset")
        // The access token is read from the sign-in response and reused by memosOnServer().
        memosToken = JSONObject(
            call("https://memos.invalid/api/v1/auth/signin", null,
                JSONObject().put("passwordCredentials", JSONObject().put("username", "demo").put("password", "demo-password")))
        ).getString("accessToken")
        runBlocking { TokenManager.getInstance()!!.saveMemosUser("demo", memosToken) }
        TokenManager.getInstance()!!.cachedVikunjaToken = "stand-in-token"
    }

    @After
    fun tearDown() {
        // Steps the activity through pause, stop and destroy in lifecycle order.
        controller?.pause()?.stop()?.destroy()
        runBlocking { TokenManager.getInstance()!!.clearMemosAuth() }
    }

    @Test
    fun sharedTextIsSavedAsMemo() {
        share(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Shared link https://example.org/a"))
        compose.onNodeWithText("保存").performClick()
        compose.eventually { "Shared link https://example.org/a" in memosOnServer() }
        // A successful save also finishes the share activity.
        compose.eventually { controller!!.get().isFinishing }
    }

    @Test
    fun sharedImageAloneIsSavedAsMemoWithAttachment() {
        val file = File(app.cacheDir, "shared.png")
        // An 8×8 PNG in the cache directory gives a real file to share by file URI.
        file.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        share(Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)))
        // The dialog reports one attached image before saving.
        compose.onNodeWithText("附带 1 张图片").assertExists()
        compose.onNodeWithText("保存").performClick()
        compose.eventually { "attachments/1" in memosOnServer() }
    }

    @Test
    fun sharedTextIsSavedAsTodo() {
        share(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Pay the electricity bill"))
        compose.onNodeWithText("存为待办").performClick()
        compose.onNodeWithText("保存").performClick()
        compose.eventually { "Pay the electricity bill" in call("https://todo.personal-site.example/api/v1/tasks", "stand-in-token", null) }
        compose.eventually { controller!!.get().isFinishing }
    }

    @Test
    fun emptyTextIsNotSaved() {
        share(Intent(Intent.ACTION_SEND).setType("text/plain"))
        compose.onNodeWithText("保存").assertIsNotEnabled()
        compose.onNodeWithText("存为待办").performClick()
        compose.onNodeWithText("保存").assertIsNotEnabled()
    }

    private fun share(intent: Intent) {
        // setClass gives the intent its component, and setup() drives the activity through create,
        // start and resume.
        controller = Robolectric.buildActivity(ShareTargetActivity::class.java, intent.setClass(app, ShareTargetActivity::class.java)).setup()
    }

    private fun memosOnServer() = call("https://memos.invalid/api/v1/memos", memosToken, null)

    /**
     * Sends a POST when a body is given and a GET otherwise, adding a bearer header only when a
     * token is given, and returns the body text.
     */
    private fun call(url: String, token: String?, body: JSONObject?): String {
        val req = Request.Builder().url(url)
        body?.let { req.post(it.toString().toRequestBody("application/json".toMediaType())) }
        token?.let { req.header("Authorization", "Bearer $it") }
        return http.newCall(req.build()).execute().use { it.body!!.string() }
    }

}
