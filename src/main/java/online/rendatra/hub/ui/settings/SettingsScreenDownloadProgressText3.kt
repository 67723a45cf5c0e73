/*
 * Shows the current download progress message as small body text with 8 dp padding, coloured with
 * the theme's onErrorContainer colour.
 */
package online.rendatra.hub.ui.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun SettingsScreenDownloadProgressText3(downloadProgressText: State<String>) {
    // Because the State's value is read during composition, this text redraws each time the
    // progress message changes.
    Text(
        text = downloadProgressText.value,
        modifier = Modifier.padding(8.dp),
        color = MaterialTheme.colorScheme.onErrorContainer,
        style = MaterialTheme.typography.bodySmall
    )
}
