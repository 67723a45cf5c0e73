/*
 * Draws the row at index as a BlogPostCard, and a tap hands that row's post to onPostClick. An
 * index outside items throws.
 */
package online.rendatra.hub.ui.blog

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import online.rendatra.hub.data.model.BlogPost

class PostItemContent(
    private val items: List<BlogPost>,
    private val onPostClick: (BlogPost) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // 正常文章项
        val post = items[index]
        BlogPostCard(
            post,
            { onPostClick(post) },
        )
    }
}
