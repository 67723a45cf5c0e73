/*
 * Draws a SearchResultCard for the result at each position and wires its click to
 * NavigateToTabZero built from onNavigateToTab.
 */
package online.rendatra.hub.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import online.rendatra.hub.data.model.SearchResultItem

private class TodoResultItemContent(
    private val items: List<SearchResultItem>,
    private val onNavigateToTab: (Int) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    /**
     * Remembering the handler keyed on onNavigateToTab keeps one instance across recompositions
     * until that callback changes.
     */
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) = SearchResultCard(
        result = items[index],
        onClick = remember(onNavigateToTab) { NavigateToTabZero(onNavigateToTab) }
    )
}
