/*
 * Draws one tappable card per post. The whole Card takes the click, and the cover image is added
 * only when its URL is not blank. The excerpt and the publish time each appear only when they are
 * not blank, so a post with only a title shows just the title block.
 */
package online.rendatra.hub.ui.blog

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import online.rendatra.hub.data.model.BlogPost

/** One post of the list: cover (when present), title, excerpt and publish time; tapping opens it. */
@Composable
fun BlogPostCard(post: BlogPost, onClick: () -> Unit) {
    Card(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp),
    ) {
        // isNullOrBlank covers both a missing and an empty cover URL, so posts without a cover get
        // no empty 160dp image slot.
        if (!post.coverUrl.isNullOrBlank()) {
            AsyncImage(
                model = post.coverUrl,
                contentDescription = post.title,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxWidth().height(160.dp),
            )
        }
        Column(Modifier.padding(16.dp)) {
            // The title is capped at two lines with an ellipsis, which keeps the cards at similar
            // heights.
            Text(post.title, style = MaterialTheme.typography.titleMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
            if (post.excerpt.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(
                    post.excerpt,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Only the first ten characters of the publish time are shown; a shorter value is
            // shown whole.
            post.publishTime?.takeIf { it.isNotBlank() }?.let {
                Spacer(Modifier.height(6.dp))
                Text(it.take(10), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.outline)
            }
        }
    }
}
