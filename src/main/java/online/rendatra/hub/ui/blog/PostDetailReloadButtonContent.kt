/*
 * Defines the reload button content, a small refresh icon followed by a text label, which
 * PostDetailComposableLambdas shares as reloadButtonContent.
 */
package online.rendatra.hub.ui.blog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The icon's description is null because the Text beside it already labels the button, and the 6
 * dp spacer keeps the two apart.
 */
internal val PostDetailReloadButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.Refresh,
        contentDescription = null,
        modifier = Modifier.size(16.dp)
    )
    Spacer(Modifier.width(6.dp))
    Text("重新加载")
}
