/*
 * Draws the post search result at a given index as a SearchResultCard. A tap either opens the post
 * through onPostClick with its target and title, or switches tabs when no target is usable.
 */
package online.rendatra.hub.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import online.rendatra.hub.data.model.SearchResultItem

class PostResultItemContent(
    private val items: List<SearchResultItem>,
    private val onPostClick: (String, String) -> Unit,
    private val onNavigateToTab: (Int) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        with(scope) {
            val item = items[index]
            // The target is actionUrl, else dateOrExtra, else an empty string. If both are null,
            // the target is blank and onNavigateToTab(2) runs. A non-null blank actionUrl is not
            // replaced by dateOrExtra.
            SearchResultCard(
                result = item,
                onClick = {
                    val actionUrl = item.actionUrl ?: item.dateOrExtra ?: ""
                    if (actionUrl.isNotBlank()) {
                        onPostClick(actionUrl, item.title)
                    } else {
                        onNavigateToTab(2) // Fallback
                    }
                }
            )
        }
    }
}
