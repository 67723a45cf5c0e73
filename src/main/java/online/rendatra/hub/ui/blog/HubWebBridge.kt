package online.rendatra.hub.ui.blog

import android.content.Context
import android.webkit.JavascriptInterface
import android.widget.Toast

/**
 * The page-side "hubBridge" object: lets the blog page ask whether it runs inside the app and show
 * a native toast.
 */
class HubWebBridge(private val context: Context) {
    @JavascriptInterface
    fun isInApp(): Boolean = true

    @JavascriptInterface
    fun showToast(message: String) {
        android.os.Handler(android.os.Looper.getMainLooper()).post {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }
}
