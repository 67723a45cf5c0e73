/*
 * Draws the content of the weather refresh control: a small spinner while a fetch is running,
 * otherwise a refresh icon.
 */
package online.rendatra.hub.ui.memos

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun WeatherRefreshContent(isFetching: Boolean) {
    if (isFetching) {
        // The spinner is drawn at 14dp with a thin stroke, so it stays within the 16dp icon's
        // footprint.
        CircularProgressIndicator(
            modifier = Modifier.size(14.dp),
            strokeWidth = 2.dp
        )
    } else {
        // The icon carries the accessibility description and a muted tint.
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = "刷新定位天气",
            modifier = Modifier.size(16.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
