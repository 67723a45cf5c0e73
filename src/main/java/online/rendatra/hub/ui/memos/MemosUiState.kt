/*
 * Holds the immutable snapshot the memos screen renders, covering memos, tag filter, weather,
 * upload progress, login identity and session expiry.
 */
package online.rendatra.hub.ui.memos

import online.rendatra.hub.data.model.MemoDto

/**
 * Defaults describe an idle, logged-out screen with no memos, no error, role USER and a sunny
 * weather label.
 */
data class MemosUiState(
    val memos: List<MemoDto> = emptyList(),
    val isLoading: Boolean = false,
    val isUploadingImage: Boolean = false,
    val uploadProgressText: String? = null,
    val selectedTag: String? = null,
    val allTags: List<String> = emptyList(),
    val todayDate: String = "",
    val currentWeather: String = "☀️ 晴",
    val isFetchingWeather: Boolean = false,
    val hasLocationPermission: Boolean = false,
    val errorMessage: String? = null,
    val memosBaseUrl: String = "",
    val isCloudLoggedIn: Boolean = false,
    val currentUsername: String? = null,
    val currentUserId: String? = null,
    val currentUserRole: String = "USER",
    val isSessionExpired: Boolean = false,
)
