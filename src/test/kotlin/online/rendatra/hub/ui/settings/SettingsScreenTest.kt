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
        // A configured Vikunja token and AI key, as the network layer reads them.
        TokenManager.getInstance()!!.apply { cachedVikunjaToken = "standin-token"; cachedDeepSeekApiKey = "standin-key" }
        compose.onNodeWithText("设置").performClick()
        compose.onNodeWithText("服务配置与凭据").assertIsDisplayed()
        compose.onNodeWithText("https://todo.personal-site.example/").assertExists()

        compose.onNodeWithText("测试连通性").performScrollTo().performClick()
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("✅", substring = true)).fetchSemanticsNodes().size == 4 }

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
