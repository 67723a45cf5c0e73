/*
 * Composable header for the posts section. Its label shows the current size of results.posts,
 * which is read each time the header is composed.
 */
package online.rendatra.hub.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import online.rendatra.hub.data.model.UnifiedSearchResults

class PostsHeaderItem(
    private val results: UnifiedSearchResults,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        with(scope) {
            SearchResultSectionHeader("Halo 博客文章 (${results.posts.size})")
        }
    }
}
