/*
 * Turns image taps reported by page JavaScript into preview state. The JSON list is parsed on the
 * calling thread, and then all three Compose states are written on the main thread.
 */
package online.rendatra.hub.ui.blog

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONArray

class PostDetailImageBridge(
    private val previewImageUrl: MutableState<String?>,
    private val previewAllImages: MutableState<List<String>>,
    private val previewInitialIndex: MutableIntState,
) {
    @JavascriptInterface
    fun openImage(src: String, allImagesJson: String?, index: Int) {
        // Any parse failure, as well as a blank or missing list, yields an empty list instead of
        // throwing back into the page.
        val all = try {
            if (allImagesJson.isNullOrBlank()) emptyList()
            else {
                val arr = JSONArray(allImagesJson)
                (0 until arr.length()).map { arr.getString(it) }
            }
        } catch (_: Exception) { emptyList() }
        // Posting to the main looper keeps the state writes on the UI thread. An empty list
        // becomes [src] and a negative index becomes 0, so index 0 still names the tapped image.
        Handler(Looper.getMainLooper()).post {
            previewImageUrl.value = src
            previewAllImages.value = all.ifEmpty { listOf(src) }
            previewInitialIndex.intValue = if (index >= 0) index else 0
        }
    }
}
