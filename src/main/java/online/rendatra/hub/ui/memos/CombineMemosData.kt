/*
 * Bundles the memo list, selected tag, weather, draft and an already-combined user identity into
 * one MemosCombinedData, copying the identity's four fields across individually.
 */
package online.rendatra.hub.ui.memos

import online.rendatra.hub.data.model.MemoDto

internal suspend fun combineMemosData(
    memos: List<MemoDto>,
    selectedTag: String?,
    weatherState: WeatherUiState,
    draftText: String?,
    identity: UserIdentityData
) = MemosCombinedData(
    memos = memos,
    selectedTag = selectedTag,
    weatherState = weatherState,
    isMemosLoggedIn = identity.isLoggedIn,
    memosUsername = identity.username,
    memosUserId = identity.userId,
    userRole = identity.role
)
