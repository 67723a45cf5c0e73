/*
 * Drives the Blog tab of MainActivity under Robolectric against a server whose hosts standIn can
 * reset or take down. Before each test the server is reset, and afterwards every host is brought
 * back up, so a host taken down in one test cannot affect the next. UI tests open the tab and wait
 * for the first post before acting. WebView checks find the first WebView in the activity's view
 * tree and read Robolectric's shadow of it for the last loaded URL. One test builds its own OkHttp
 * client with AuthInterceptor to check how request paths and headers are rewritten, without any
 * UI.
 */
package online.rendatra.hub.ui.blog

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import online.rendatra.hub.MainActivity
import online.rendatra.hub.core.datastore.TokenManager
import online.rendatra.hub.core.network.AuthInterceptor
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
    /**
     * Launches MainActivity for each test and exposes both its Compose tree and the activity
     * itself, which the WebView lookup walks.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Restores the server's posts before each test so the counts and pagination checked below are
     * the same on every run.
     */
    @Before
    fun resetStandIn() {
        standIn("/reset")
    }

    /**
     * An empty hosts list brings every host back up, undoing b1's down call even when that test
     * fails midway.
     */
    @After
    fun hostsUp() {
        standIn("/down?hosts=")
    }

    /**
     * Every UI test starts here, so no step ever acts on a list that has not finished loading its
     * first page.
     */
    private fun openBlogTab() {
        compose.onNodeWithText("博客").performClick()
        compose.waitForText("Notes on self-hosting (1)")
    }

    /**
     * Depth-first search: a view is returned if it is a WebView, otherwise each child of a
     * ViewGroup is searched in order, and any other leaf gives null. Waiting for idle first lets a
     * WebView added by the last action be present in the tree.
     */
    private fun webView(): WebView? {
        fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g ->
            (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) }
        }
        compose.waitForIdle()
        return find(compose.activity.window.decorView)
    }

    /**
     * Null both when no WebView exists yet and when one exists but has loaded nothing, so polling
     * for non-null waits for the first loadUrl.
     */
    private fun loadedWebViewUrl(): String? = webView()?.let { shadowOf(it).lastLoadedUrl }

    @Test
    fun b1_listShowsPostsLoadsPageTwoAndFailedRefreshShowsSnackbar() {
        openBlogTab()
        // The post list is taken as the last node that can scroll to a child; onLast picks the
        // latest in tree order when several scrollables are on screen.
        val list = compose.onAllNodes(hasScrollToNodeAction()).onLast()
        // Reaching the end of page 1 (15 posts) brings page 2: posts 16..20 of the stand-in's 20.
        list.performScrollToNode(hasText("(15)", substring = true))
        // performScrollToNode throws while post 20 is not yet in the list, so runCatching turns
        // each attempt into a boolean and waitUntil keeps retrying for up to 15 seconds while page
        // 2 arrives.
        compose.waitUntil(15_000) { runCatching { list.performScrollToNode(hasText("Why I keep a diary (20)")) }.isSuccess }
        // With all 20 posts loaded, no 加载更多 item remains, which shows the list knows there is no
        // page 3.
        assertTrue(compose.onAllNodesWithText("加载更多").fetchSemanticsNodes().isEmpty())

        // With the blog host down, the refresh must fail, show its snackbar, and still keep the
        // posts already on screen.
        standIn("/down?hosts=personal-site.example")
        compose.onNodeWithContentDescription("刷新").performClick()
        compose.waitForText("博客刷新失败", substring = true)
        compose.onNodeWithText("Why I keep a diary (20)").assertExists()
    }

    /** A blog address with a sub-path: Halo's API calls go under it and still carry the Halo token. */
    @Test
    fun b1_haloTokenGoesWithApiCallsUnderABlogSubPath() {
        // Writes straight into the shared TokenManager cache that AuthInterceptor reads, so no
        // sign-in or screen is needed.
        val tokens = TokenManager.getInstance()!!
        tokens.cachedBlogBaseUrl = "https://personal-site.example/blog/"
        tokens.cachedHaloPat = "pat-1"
        var sent: Request? = null
        // The second interceptor runs after AuthInterceptor, records the request as it leaves it,
        // and answers 204 itself, so nothing goes to the network.
        OkHttpClient.Builder().addInterceptor(AuthInterceptor(tokens)).addInterceptor { chain ->
            sent = chain.request()
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(204).message("No Content").body("".toResponseBody()).build()
        }.build().newCall(Request.Builder().url("https://personal-site.example/apis/api.content.halo.run/v1alpha1/posts").build()).execute().close()
        // The request named /apis/... at the host root, and the interceptor prefixed the /blog/
        // path of the cached base URL, giving /blog/apis/api.content.halo.run/v1alpha1/posts.
        assertEquals("/blog/apis/api.content.halo.run/v1alpha1/posts", sent!!.url.encodedPath)
        assertEquals("Bearer pat-1", sent!!.header("Authorization"))
    }

    @Test
    fun b2_tappingAPostOpensTheReaderOnItsUrl() {
        openBlogTab()
        compose.onNodeWithText("Notes on self-hosting (1)").performClick()
        compose.waitUntil(10_000) { loadedWebViewUrl() != null }
        // The reader loads the post's permalink on the blog host, which the poll above waited for.
        assertEquals("https://personal-site.example/archives/post-1", loadedWebViewUrl())
        compose.onNodeWithContentDescription("编辑文章").assertExists()

        // The page fails to load; "重新加载" replaces the WebView, destroying the old one, and loads the post again.
        val failed = webView()!!
        // A minimal request for the post URL, marked as main frame so the error counts as the page
        // failing to load.
        val mainFrame = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://personal-site.example/archives/post-1")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // A host-lookup failure shaped as WebViewClient reports it.
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // Robolectric's WebView never loads a real page and cannot fail on its own, so the
        // client's onReceivedError is called directly on the UI thread.
        compose.runOnUiThread { shadowOf(failed).webViewClient.onReceivedError(failed, mainFrame, error) }
        compose.waitForText("加载博客网页失败")
        compose.onNodeWithText("重新加载").performClick()
        // An identity check: waits until the WebView found is a different instance, which proves
        // the reload built a new one instead of reusing the failed one.
        compose.waitUntil(10_000) { webView().let { it != null && it !== failed } }
        assertEquals("https://personal-site.example/archives/post-1", loadedWebViewUrl())
        assertTrue(shadowOf(failed).wasDestroyCalled())
    }

    @Test
    fun b3_consoleOpensFromTopBarAndFromTheReader() {
        openBlogTab()
        // The top-bar console button opens the console on blog.example, a different host from
        // personal-site.example, where the posts live.
        compose.onNodeWithContentDescription("控制台").performClick()
        compose.waitUntil(10_000) { loadedWebViewUrl() != null }
        assertEquals("https://blog.example/console", loadedWebViewUrl())

        // Back returns from the console to the post list.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForText("Notes on self-hosting (1)")
        compose.onNodeWithText("Notes on self-hosting (1)").performClick()
        compose.waitUntil(10_000) { loadedWebViewUrl() != null }
        compose.onNodeWithContentDescription("编辑文章").performClick()
        // From the reader, the edit button replaces the post permalink with the console's posts
        // page, so the test polls for that exact URL.
        compose.waitUntil(10_000) { loadedWebViewUrl() == "https://blog.example/console/posts" }
    }
}
