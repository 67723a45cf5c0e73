/*
 * Checks PostDetailWebViewClient's URL routing directly, without any screen. The client is built
 * on the application context with three fresh state holders. Each case calls the deprecated String
 * overload of shouldOverrideUrlLoading on a plain WebView, then reads back whatever activity the
 * client started from Robolectric's application shadow, and downloads from the shadow
 * DownloadManager.
 */
package online.rendatra.hub.ui.blog

import android.app.Application
import android.content.Intent
import android.webkit.WebView
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The reader's link rules (in-app hosts, outside links, downloads, other schemes). */
@RunWith(RobolectricTestRunner::class)
class PostDetailLinksTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Two boolean holders and one string holder are passed as the client's state; this test never
     * reads them.
     */
    private val client = PostDetailWebViewClient(mutableStateOf(false), mutableStateOf(false), mutableStateOf(""), app)
    private val webView = WebView(app)

    @Suppress("DEPRECATION")
    private fun opensOutside(url: String): Intent? {
        assertTrue(url, client.shouldOverrideUrlLoading(webView, url))
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun linksStayInAppOnlyForSiteHostsAndFilesGoToTheDownloader() {
        @Suppress("DEPRECATION")
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://a.primary-site.example/archives/x"))
        assertEquals(Intent.ACTION_VIEW, opensOutside("https://elsewhere.example/page")?.action)
        assertEquals("tel:123", opensOutside("tel:123")?.dataString)
        assertNull(opensOutside("intent://evil"))
        // A file link on the site host is consumed without starting an activity; the next line
        // shows it went to DownloadManager as exactly one request.
        assertNull(opensOutside("https://primary-site.example/files/app-release.apk"))
        assertEquals(1, shadowOf(app.getSystemService(android.app.DownloadManager::class.java)).requestCount)
    }
}
