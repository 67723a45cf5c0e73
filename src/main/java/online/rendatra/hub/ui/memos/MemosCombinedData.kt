package online.rendatra.hub.ui.memos

import online.rendatra.hub.data.model.MemoDto

/** Memos + 筛选 + 天气 + 登录 + 用户信息 — 主界面核心数据 */
internal data class MemosCombinedData(
    val memos: List<MemoDto>,
    val selectedTag: String?,
    val weatherState: WeatherUiState,
    val baseUrl: String,
    val isLoggedIn: Boolean,
    val currentUsername: String?,
    val currentUserId: String?,
    val currentUserRole: String
)
