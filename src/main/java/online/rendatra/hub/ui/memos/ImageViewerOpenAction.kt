/*
 * Opens the image viewer by writing the tapped image, the full image list and the current position
 * into three shared state holders in one call.
 */
package online.rendatra.hub.ui.memos

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class ImageViewerOpenAction(
    private val activeViewerImage: MutableState<String?>,
    private val activeViewerImages: MutableState<List<String>>,
    private val activeViewerIndex: MutableIntState
) : (String, List<String>, Int) -> Unit {
    override fun invoke(url: String, allImages: List<String>, index: Int) {
        activeViewerImage.value = url
        activeViewerImages.value = allImages
        // The index is stored as given; for example, with images [a, b, c] and index 2, the
        // position points at c.
        activeViewerIndex.intValue = index
    }
}
