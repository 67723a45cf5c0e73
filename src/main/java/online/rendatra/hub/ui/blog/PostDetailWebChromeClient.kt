/*
 * Mirrors WebView load progress into Compose state and clears isLoading at 100. Setting isLoading
 * back to true is left to PostDetailWebViewClient.onPageStarted.
 */
package online.rendatra.hub.ui.blog

import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

class PostDetailWebChromeClient(
    private val loadingProgress: MutableIntState,
    private val isLoading: MutableState<Boolean>,
) : WebChromeClient() {

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        loadingProgress.intValue = newProgress
        if (newProgress >= 100) {
            isLoading.value = false
        }
    }
}
