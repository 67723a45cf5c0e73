/*
 * Drives the post WebView's page lifecycle and link routing. Page start, commit and finish each
 * re-inject the app style and update the loading and error states shared with Compose. On finish,
 * login state is read from cookies through TokenManager and pushed into the page. Accepted hosts
 * load in place, downloads go to DownloadHelper, other web and tel/mailto/sms links open outside,
 * and all other schemes are blocked.
 */
package online.rendatra.hub.ui.blog

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState
import online.rendatra.hub.core.datastore.TokenManager
import online.rendatra.hub.core.util.DownloadHelper

class PostDetailWebViewClient(
    private val isLoading: MutableState<Boolean>,
    private val hasLoadError: MutableState<Boolean>,
    private val errorMessage: MutableState<String>,
    private val context: Context,
) : WebViewClient() {

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        isLoading.value = true
        // Starting a new page resets the error flag so an earlier failure screen does not linger.
        hasLoadError.value = false
        injectAppCleanStyle(view)
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?,
    ) {
        super.onReceivedError(view, request, error)
        // Only main-frame failures mark the page as failed; a broken subresource leaves the page
        // shown.
        if (request?.isForMainFrame == true) {
            hasLoadError.value = true
            errorMessage.value = error?.description?.toString() ?: "页面加载失败"
            isLoading.value = false
        }
    }

    override fun onPageCommitVisible(view: WebView?, url: String?) {
        super.onPageCommitVisible(view, url)
        injectAppCleanStyle(view)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        isLoading.value = false
        injectAppCleanStyle(view)
        android.webkit.CookieManager.getInstance().flush()

        // 从 CookieManager 同步登录态，并将结果通知网页
        val accessToken = TokenManager.getInstance()?.syncCookiesDetectLogin(url ?: "")

        // A missing TokenManager instance and a null or blank token both count as logged out.
        if (!accessToken.isNullOrBlank()) {
            android.util.Log.e("HubWebBridge", "✅ 内置引擎同步结果 | 已成功从内置 CookieManager 原生层捕获到 Session Token! 长度: ${accessToken.length} | 立即注入物理态隔离标识位 __isHubLoggedIn__ & 同步至本地/刷新侧边栏")
            // The bridge call is guarded, so pages without HubStatusBarBridge only get the global
            // flag.
            view?.evaluateJavascript("window.__isHubLoggedIn__ = true; if (window.HubStatusBarBridge && typeof window.HubStatusBarBridge.notifyLoginStatus === 'function') { window.HubStatusBarBridge.notifyLoginStatus(true); }", null)
        } else {
            android.util.Log.e("HubWebBridge", "🔍 内置引擎同步中 | 尚未从浏览器内核的 HttpOnly 域中发现 Session Token，立即清除 __isHubLoggedIn__ 标记并通知状态栏联动收起")
            view?.evaluateJavascript("window.__isHubLoggedIn__ = false; if (window.HubStatusBarBridge && typeof window.HubStatusBarBridge.notifyLoginStatus === 'function') { window.HubStatusBarBridge.notifyLoginStatus(false); }", null)
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // A request without a URL returns false, letting the WebView load it normally.
        return handleArticleLink(view, request?.url?.toString() ?: return false)
    }

    @Suppress("DEPRECATION")
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        return handleArticleLink(view, url ?: return false)
    }

    /**
     * Returns true when the app handles or blocks the URL, and false when the WebView should load
     * it.
     */
    private fun handleArticleLink(view: WebView?, reqUrl: String): Boolean {
        return when {
            reqUrl.startsWith("http://") || reqUrl.startsWith("https://") -> {
                // The download check runs before the host check, so a file on an accepted host is
                // still downloaded rather than shown.
                if (DownloadHelper.isDownloadableUrl(reqUrl)) {
                    DownloadHelper.download(context, reqUrl, view?.settings?.userAgentString)
                    return true
                }
                // A URL with no host yields an empty string, which matches no entry and so opens
                // externally.
                val host = android.net.Uri.parse(reqUrl).host?.lowercase().orEmpty()
                if (host in BUSINESS_HOSTS ||
                    host.endsWith(".primary-site.example") ||
                    host.endsWith(".mirror-site.example")
                ) {
                    false
                } else {
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, android.net.Uri.parse(reqUrl)).apply {
                            // NEW_TASK lets the launch start even when the stored context is not
                            // an Activity.
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        context.startActivity(intent)
                    } catch (_: Exception) {}
                    true
                }
            }
            // Phone, mail and SMS links go to external apps; any other scheme falls to the last
            // branch and is neither loaded nor launched.
            reqUrl.startsWith("tel:") || reqUrl.startsWith("mailto:") || reqUrl.startsWith("sms:") -> {
                try {
                    val intent = Intent(Intent.ACTION_VIEW, android.net.Uri.parse(reqUrl)).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    context.startActivity(intent)
                } catch (_: Exception) {}
                true
            }
            else -> true
        }
    }
}
