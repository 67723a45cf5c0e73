package online.rendatra.hub.ui.memos

/** 加载/错误/上传/会话状态 */
internal data class MemosStatusData(
    val isLoading: Boolean,
    val errorMessage: String?,
    val uploadState: UploadUiState,
    val isSessionExpired: Boolean,
    val hasUnreadFeedbackReply: Boolean = false
)
