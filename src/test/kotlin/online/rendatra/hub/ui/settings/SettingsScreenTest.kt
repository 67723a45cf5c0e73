package online.rendatra.hub.ui.settings

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import kotlinx.coroutines.runBlocking
import online.rendatra.hub.MainActivity
import online.rendatra.hub.core.datastore.TokenManager
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** O6: the Settings tab shows the service config, tests each service against the stand-in, and its permission rows open their screens. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun settingsShowsConfigTestsServicesAndOpensPermissionScreens() {
        // The settings store outlives a test in this process; signed out, Memos is probed on its public root.
        runBlocking { TokenManager.getInstance()!!.clearMemosAuth() }
        compose.onNodeWithText("设置").performClick()
        compose.onNodeWithText("服务配置与凭据").assertIsDisplayed()
        // The screen starts from the default addresses with no tokens.
        compose.onNodeWithText("https://todo.site.example/").assertExists()

        // With no tokens Halo and Memos are probed on public paths, Vikunja only for reachability, AI not at all.
        compose.onNodeWithText("测试连通性").performScrollTo().performClick()
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("✅ 服务在线 (200", substring = true)).fetchSemanticsNodes().size == 2 }
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("❌ 未配置 Token", substring = true)).fetchSemanticsNodes().size == 1 }
        compose.onNodeWithText("未配置 (本地解析)").assertExists()

        val app = shadowOf(compose.activity.application)
        compose.onNodeWithText("去设置").performScrollTo().performClick()
        var started: Intent = app.nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started.action)
        assertEquals("package:online.rendatra.hub", started.dataString)
        compose.onAllNodesWithText("去授权").onLast().performScrollTo().performClick()
        started = app.nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started.action)
    }
}
