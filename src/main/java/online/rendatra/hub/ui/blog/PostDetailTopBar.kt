/*
 * Builds the post screen's top app bar. Its back button first closes an open image preview, then
 * steps back through the WebView history, and only then leaves through onBackClick. The actions
 * offer edit (only when a callback is given), share the title and target URL through a chooser,
 * and open the target URL in an external viewer. The host set declared here is also read by
 * PostDetailWebViewClient to decide which links stay inside the page.
 */
package online.rendatra.hub.ui.blog

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarColors
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.style.TextOverflow

/**
 * Exact hosts that load inside the WebView. The client compares against them after lowercasing and
 * also accepts subdomains of the two named sites.
 */
internal val BUSINESS_HOSTS = setOf(
    "primary-site.example",
    "mirror-site.example",
    "203.0.113.22",
    "127.0.0.1",
    "localhost",
)

/**
 * A non-null previewImageUrl means a preview is open. A null webView skips the history step, so
 * back goes straight to onBackClick.
 */
class PostDetailTopBar(
    private val title: String,
    private val onBackClick: (() -> Unit),
    private val previewImageUrl: MutableState<String?>,
    private val webView: MutableState<WebView?>,
    private val onEditClick: (() -> Unit)?,
    private val targetUrl: String,
    private val context: Context,
    private val colors: TopAppBarColors? = null,
) {
    @OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke() {
        TopAppBar(
            title = {
                Text(
                    text = title.ifBlank { "文章详情" },
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            },
            navigationIcon = {
                IconButton(onClick = {
                    if (previewImageUrl.value != null) {
                        previewImageUrl.value = null
                    } else if (webView.value?.canGoBack() == true) {
                        webView.value?.goBack()
                    } else {
                        onBackClick()
                    }
                }) {
                    Icon(Icons.Default.ArrowBack, contentDescription = "返回")
                }
            },
            actions = {
                if (onEditClick != null) {
                    IconButton(onClick = onEditClick) {
                        Icon(Icons.Default.Edit, contentDescription = "编辑文章")
                    }
                }
                IconButton(onClick = {
                    val intent = Intent().apply {
                        action = Intent.ACTION_SEND
                        // The shared text is the title, a colon and the URL; a title of Hello
                        // gives "Hello: " followed by the URL.
                        putExtra(Intent.EXTRA_TEXT, "$title: $targetUrl")
                        type = "text/plain"
                    }
                    context.startActivity(Intent.createChooser(intent, "分享文章"))
                }) {
                    Icon(Icons.Default.Share, contentDescription = "分享")
                }
                IconButton(onClick = {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl))
                    context.startActivity(intent)
                }, content = PostDetailOpenInBrowserIcon)
            },
            colors = colors ?: TopAppBarDefaults.topAppBarColors(),
        )
    }
}
