/*
 * Runs NoticeAdminScreen alone inside MainActivity and walks one full admin session against the
 * notice host. A wrong X-Notice-Token is refused and nothing goes online, the right token
 * publishes a notice, and the bulk take-offline removes it. Each step saves the token through the
 * settings dialog, confirms an action in a dialog, then checks both the on-screen message and
 * notice.json fetched straight from the server.
 */
package online.rendatra.hub.ui.notice

import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import online.rendatra.hub.MainActivity
import online.rendatra.hub.standIn
import online.rendatra.hub.waitForText
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** O4: the admin screen refuses a wrong token, publishes with the right one, and takes all offline. */
@RunWith(RobolectricTestRunner::class)
class NoticeAdminScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Replaces the token field's text instead of typing into it, so the second save overwrites
     * wrong-token.
     */
    private fun saveToken(token: String) {
        compose.onNodeWithContentDescription("设置 Token").performClick()
        compose.onNodeWithText("X-Notice-Token").performTextReplacement(token)
        compose.onNodeWithText("保存").performClick()
        compose.waitForText("管理员口令已保存")
    }

    // A click by semantics action: a snackbar may sit over the bottom of the form.
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)

    /**
     * Publishing takes two clicks: the form button, then the confirm dialog.
     */
    private fun publish() {
        click("发布上线")
        compose.onNodeWithText("确认发布").performClick()
    }

    /**
     * Raw online notice JSON read straight from the server, bypassing the app.
     */
    private fun onlineJson() = java.net.URL("https://notice-hub.example/app/notice.json").readText()

    @Test
    fun wrongTokenRefusedThenPublishAndTakeAllOffline() {
        // The class has no @Before, so the test resets the server itself before setting the
        // screen.
        standIn("/reset")
        compose.activity.setContent { NoticeAdminScreen(onBackClick = {}) }
        compose.waitForText("线上暂无公告")

        saveToken("wrong-token")
        publish()
        compose.waitForText("管理员口令无效", substring = true)
        // The refused publish left nothing online with that title.
        assertFalse(onlineJson().contains("随手日记免登升级通知"))

        saveToken("stand-in-admin-token")
        publish()
        compose.waitForText("公告已发布", substring = true)
        assertTrue(onlineJson().contains("hub://tab/memos"))
        // 载入到编辑器 is offered once a notice is online.
        compose.waitForText("载入到编辑器")

        click("一键下线全部")
        compose.onNodeWithText("确认下线").performClick()
        // Only one notice was online, so the count reads 1.
        compose.waitForText("已下线 1 条公告")
        compose.waitForText("线上暂无公告")
        assertFalse(onlineJson().contains("hub://tab/memos"))
    }
}
