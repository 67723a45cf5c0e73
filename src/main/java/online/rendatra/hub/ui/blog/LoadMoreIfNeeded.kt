/*
 * Asks for the next page only when shouldLoadMore is true, first storing the current post count in
 * autoTriggeredAtCount, so 20 posts stores 20.
 */
package online.rendatra.hub.ui.blog

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State

fun loadMoreIfNeeded(
    shouldLoadMore: State<Boolean>,
    viewModel: BlogViewModel,
    latestState: State<BlogUiState.Success>,
    autoTriggeredAtCount: MutableIntState,
) {
    if (shouldLoadMore.value) {
        // 记录自动触发时的文章数量
        autoTriggeredAtCount.intValue = latestState.value.posts.size
        viewModel.loadMorePosts()
    }
}
