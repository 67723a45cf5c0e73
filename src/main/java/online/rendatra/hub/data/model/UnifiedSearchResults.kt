package online.rendatra.hub.data.model

data class UnifiedSearchResults(
    val query: String = "",
    val memos: List<SearchResultItem> = emptyList(),
    val todos: List<SearchResultItem> = emptyList(),
    val posts: List<SearchResultItem> = emptyList()
) {
    val totalCount: Int get() = memos.size + todos.size + posts.size
    /**
     * True only when none of the three lists holds a hit.
     */
    val isEmpty: Boolean get() = totalCount == 0
}
