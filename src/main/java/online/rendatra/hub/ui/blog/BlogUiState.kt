package online.rendatra.hub.ui.blog

import online.rendatra.hub.data.model.BlogPost

/** What the Blog tab shows: the first load, the post list with its refresh/paging flags, or a failure. */
sealed interface BlogUiState {
    data object Loading : BlogUiState

    data class Success(
        val posts: List<BlogPost>,
        val isRefreshing: Boolean = false,
        val isLoadingMore: Boolean = false,
        val hasMore: Boolean = false,
    ) : BlogUiState

    data class Error(val message: String) : BlogUiState
}
