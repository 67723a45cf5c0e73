/*
 * Turns the status and combined data into the screen's MemosUiState. It gathers tags both from
 * each memo's tag list and from inline hashtags in the content, so "walk #park" adds "park". It
 * drops blanks, removes duplicates and sorts the tags. It then narrows the memos to the selected
 * tag and copies every other field across unchanged.
 */
package online.rendatra.hub.ui.memos

import online.rendatra.hub.data.model.MemoDto

internal suspend fun buildMemosUiState(
    statusData: MemosStatusData,
    combinedData: MemosCombinedData
): MemosUiState = with(statusData) {
    with(combinedData) {
        // Hashtags written in the memo content count as tags as well
        val tags = memos.flatMap { it.tags }
            .plus(memos.flatMap { memo ->
                Regex("#([\\w\\u4e00-\\u9fa5]+)").findAll(memo.content).map { it.groupValues[1] }.toList()
            })
            .filter { it.isNotBlank() }
            .distinct()
            .sorted()
        val visibleMemos = filterMemosByTag(memos, selectedTag)
        // Only memos is filtered, and availableTags still comes from all memos, so the tag list
        // does not shrink while a tag is selected.
        MemosUiState(
            memos = visibleMemos,
            isLoading = isLoading,
            isUploadingImage = uploadState.isUploading,
            uploadProgressText = uploadState.progressText,
            selectedTag = selectedTag,
            allTags = tags,
            todayDate = weatherState.date,
            currentWeather = weatherState.weather,
            isFetchingWeather = weatherState.isFetching,
            hasLocationPermission = weatherState.hasLocationPermission,
            errorMessage = errorMessage,
            memosBaseUrl = memosBaseUrl,
            isCloudLoggedIn = isMemosLoggedIn,
            currentUsername = memosUsername,
            currentUserId = memosUserId,
            currentUserRole = userRole ?: "USER",
            isSessionExpired = isSessionExpired
        )
    }
}

/**
 * A memo matches when its tag list holds the tag or its content contains "#tag" as a plain
 * substring, so tag "cat" also matches "#category". A null selectedTag keeps every memo.
 */
internal fun filterMemosByTag(memos: List<MemoDto>, selectedTag: String?): List<MemoDto> =
    selectedTag?.let { tag ->
        memos.filter { it.tags.contains(tag) || it.content.contains("#$tag") }
    } ?: memos
