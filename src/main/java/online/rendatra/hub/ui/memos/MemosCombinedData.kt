package online.rendatra.hub.ui.memos

import online.rendatra.hub.data.model.MemoDto

/** Memos + 筛选 + 天气 + 登录 + 用户信息 — 主界面核心数据 */
internal data class MemosCombinedData(
    val memos: List<MemoDto>,
    val selectedTag: String? = null,
    val allAvailableTags: List<String> = emptyList(),
    val weatherState: WeatherUiState,
    val memosBaseUrl: String = "",
    val isMemosLoggedIn: Boolean,
    val memosUsername: String?,
    val memosUserId: String?,
    val userRole: String?
)
