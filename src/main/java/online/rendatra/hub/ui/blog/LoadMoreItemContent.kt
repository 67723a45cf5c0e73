/*
 * Renders a centered, full-width text button as a lazy list item so the user can ask for the next
 * page by hand. Each tap calls loadMorePosts on the view model directly.
 */
package online.rendatra.hub.ui.blog

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class LoadMoreItemContent(
    private val viewModel: BlogViewModel,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // 加载更多入口
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Unlike loadMoreIfNeeded, this manual path leaves autoTriggeredAtCount unchanged.
            TextButton(onClick = { viewModel.loadMorePosts() }) {
                Text("加载更多")
            }
        }
    }
}
