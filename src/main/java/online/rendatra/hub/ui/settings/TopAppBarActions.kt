/*
 * Draws two icon buttons for a top app bar and passes each tap to the notice or search callback
 * given when the object is built.
 */
package online.rendatra.hub.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

class TopAppBarActions(private val onNavigateToNotice: () -> Unit, private val onNavigateToSearch: () -> Unit) {
    @Composable
    operator fun RowScope.invoke() {
        IconButton(onClick = onNavigateToNotice) {
            Icon(Icons.Default.Notifications, contentDescription = null)
        }
        IconButton(onClick = onNavigateToSearch) {
            Icon(Icons.Default.Search, contentDescription = null)
        }
    }
}
