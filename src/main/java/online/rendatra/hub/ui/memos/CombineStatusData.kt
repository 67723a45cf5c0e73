/*
 * Packs loading, error, upload and unread-reply state into one MemosStatusData, passed
 * positionally in parameter order.
 */
package online.rendatra.hub.ui.memos

internal suspend fun combineStatusData(
    isLoading: Boolean,
    errorMessage: String?,
    uploadState: UploadUiState,
    hasUnreadFeedbackReply: Boolean
) = MemosStatusData(isLoading, errorMessage, uploadState, isSessionExpired = false, hasUnreadFeedbackReply = hasUnreadFeedbackReply)
