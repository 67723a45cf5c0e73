/*
 * Supplies the blog top bar's trailing buttons for search, console and refresh. Search and console
 * taps go out through the constructor callbacks, with the console callback always given
 * "/console". Refresh calls loadPosts(true) on the view model directly. isRefreshing is fixed for
 * each instance, so a new instance is needed whenever that flag changes.
 */
package online.rendatra.hub.ui.blog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class BlogTopBarActions(
    private val onSearchClick: () -> Unit,
    private val onConsoleClick: (String) -> Unit,
    private val viewModel: BlogViewModel,
    private val isRefreshing: Boolean,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        IconButton(onClick = onSearchClick) {
            Icon(Icons.Default.Search, contentDescription = "搜索")
        }
        IconButton(onClick = { onConsoleClick("/console") }) {
            Icon(Icons.Default.Person, contentDescription = "控制台")
        }
        // While isRefreshing is true the button is disabled, so taps cannot start another load,
        // and a 20dp spinner takes the place of the refresh icon.
        IconButton(
            onClick = { viewModel.loadPosts(true) },
            enabled = !isRefreshing,
        ) {
            if (isRefreshing) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    strokeWidth = 2.dp,
                )
            } else {
                Icon(Icons.Default.Refresh, contentDescription = "刷新")
            }
        }
    }
}
