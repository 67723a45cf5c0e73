package online.rendatra.hub.ui.ops

import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.hilt.navigation.compose.hiltViewModel
import okhttp3.OkHttpClient
import okhttp3.Request
import online.rendatra.hub.MainActivity
import online.rendatra.hub.standIn
import org.json.JSONObject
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
        standIn("/down?hosts=")
    }

    @Test
    fun probesFiveHostsShowsVpsAndDownHost() {
        standIn("/down?hosts=kuma.sample-site.example")
        compose.activity.setContent { OpsDashboardScreen(viewModel = hiltViewModel(), onBack = {}) }
        compose.waitUntil(15_000) { compose.onAllNodesWithText("上次刷新", substring = true).fetchSemanticsNodes().isNotEmpty() }

        // The VPS card shows what the stand-in read from this machine (used memory moves, its total does not).
        // Through OkHttp: a connection left in HttpURLConnection's keep-alive cache would be reused by the app's probes.
        val vps = OkHttpClient().newCall(Request.Builder().url("https://sample-site.example/app/ops_health.json").build())
            .execute().use { JSONObject(it.body!!.string()) }.getJSONObject("vps")
        compose.onNodeWithText(vps.getString("hostname")).assertExists()
        compose.onNodeWithText(" / ${vps.getJSONObject("memory").getLong("total_mb")} MB (", substring = true).assertExists()
        compose.onNodeWithText("磁盘 ", substring = true).assertTextContains("/ ${vps.getJSONObject("disk").getDouble("total_gb")} GB", substring = true)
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
