package online.rendatra.hub.ui.ops

import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.hilt.navigation.compose.hiltViewModel
import online.rendatra.hub.MainActivity
import online.rendatra.hub.ui.notice.NoticeStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** O5: five hosts probed through TLS with certificate days, VPS metrics shown, a down host shows DOWN. */
@RunWith(RobolectricTestRunner::class)
class OpsDashboardScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun up() {
        NoticeStandIn.control("/down?hosts=")
    }

    @Test
    fun probesFiveHostsShowsVpsAndDownHost() {
        NoticeStandIn.control("/down?hosts=kuma.sample-site.example")
        compose.activity.setContent { OpsDashboardScreen(viewModel = hiltViewModel(), onBack = {}) }
        compose.waitUntil(15_000) { compose.onAllNodesWithText("上次刷新", substring = true).fetchSemanticsNodes().isNotEmpty() }

        compose.onNodeWithText("standin-vps").assertExists()
        compose.onNodeWithText("内存 1434 / 3911 MB (36.7%)").assertExists()
        listOf("Halo 博客", "Vikunja 待办", "Memos 便签", "Uptime Kuma", "Notice 管理端").forEach {
            compose.onNodeWithText(it).assertExists()
        }
        assertEquals(4, compose.onAllNodesWithText("UP").fetchSemanticsNodes().size)
        assertEquals(1, compose.onAllNodesWithText("DOWN").fetchSemanticsNodes().size)
        // Four hosts answered TLS, each with the stand-in certificate's days left.
        assertEquals(4, compose.onAllNodesWithText(" 天", substring = true).fetchSemanticsNodes().size)
        compose.onNodeWithText("todo.sample-site.example").assertExists()
    }
}
