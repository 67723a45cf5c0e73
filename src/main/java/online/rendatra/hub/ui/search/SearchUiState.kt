/*
 * Query, in-flight flag and results combined into one snapshot for the search screen.
 */
package online.rendatra.hub.ui.search

import online.rendatra.hub.data.model.UnifiedSearchResults

data class SearchUiState(
    val query: String = "",
    val isSearching: Boolean = false,
    val results: UnifiedSearchResults = UnifiedSearchResults()
)
