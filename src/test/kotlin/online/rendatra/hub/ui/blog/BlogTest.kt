package online.rendatra.hub.ui.blog

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import online.rendatra.hub.MainActivity
import online.rendatra.hub.standIn
import online.rendatra.hub.waitForText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** B1-B3: the Blog tab against the stand-in's Halo (20 posts), the post reader and the console. */
@RunWith(RobolectricTestRunner::class)
class BlogTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Before
    fun resetStandIn() {
        standIn("/reset")
    }

    @After
    fun hostsUp() {
        standIn("/down?hosts=")
    }

    private fun openBlogTab() {
        compose.onNodeWithText("博客").performClick()
        compose.waitForText("Notes on self-hosting (1)")
    }

    private fun loadedWebViewUrl(): String? {
        fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g ->
            (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) }
        }
        compose.waitForIdle()
        return find(compose.activity.window.decorView)?.let { shadowOf(it).lastLoadedUrl }
    }

    @Test
    fun b1_listShowsPostsLoadsPageTwoAndFailedRefreshShowsSnackbar() {
        openBlogTab()
        val list = compose.onAllNodes(hasScrollToNodeAction()).onLast()
        // Reaching the end of page 1 (15 posts) brings page 2: posts 16..20 of the stand-in's 20.
        list.performScrollToNode(hasText("(15)", substring = true))
        compose.waitUntil(15_000) { runCatching { list.performScrollToNode(hasText("Why I keep a diary (20)")) }.isSuccess }
        assertTrue(compose.onAllNodesWithText("加载更多").fetchSemanticsNodes().isEmpty())

        standIn("/down?hosts=personal-site.example")
        compose.onNodeWithContentDescription("刷新").performClick()
        compose.waitForText("博客刷新失败", substring = true)
        compose.onNodeWithText("Why I keep a diary (20)").assertExists()
    }

    @Test
    fun b2_tappingAPostOpensTheReaderOnItsUrl() {
        openBlogTab()
        compose.onNodeWithText("Notes on self-hosting (1)").performClick()
        compose.waitUntil(10_000) { loadedWebViewUrl() != null }
        assertEquals("https://personal-site.example/archives/post-1", loadedWebViewUrl())
        compose.onNodeWithContentDescription("编辑文章").assertExists()
    }

    @Test
    fun b3_consoleOpensFromTopBarAndFromTheReader() {
        openBlogTab()
        compose.onNodeWithContentDescription("控制台").performClick()
        compose.waitUntil(10_000) { loadedWebViewUrl() != null }
        assertEquals("https://blog.example/console", loadedWebViewUrl())

        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForText("Notes on self-hosting (1)")
        compose.onNodeWithText("Notes on self-hosting (1)").performClick()
        compose.waitUntil(10_000) { loadedWebViewUrl() != null }
        compose.onNodeWithContentDescription("编辑文章").performClick()
        compose.waitUntil(10_000) { loadedWebViewUrl() == "https://blog.example/console/posts" }
    }
}
