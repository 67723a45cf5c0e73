/*
 * Upload status read by buildMemosUiState. By default it is idle and has no progress text.
 */
package online.rendatra.hub.ui.memos

data class UploadUiState(
    val isUploading: Boolean = false,
    val progressText: String? = null
)
