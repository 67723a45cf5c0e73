/*
 * Supplies three top-bar buttons. One refreshes the online notice state through the view model,
 * one opens the token dialog by setting shared state, and one opens the publishing site in a
 * browser.
 */
package online.rendatra.hub.ui.notice

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

@Composable
fun RowScope.NoticeTopBarActions(
    viewModel: NoticeAdminViewModel,
    context: Context,
    isLoadingOnline: State<Boolean>,
    showTokenDialog: MutableState<Boolean>
) {
    // The click lambdas are remembered against the objects they capture, so they keep their
    // identity across recompositions. Refresh is disabled while a load is running, so it can't be
    // tapped again mid-load.
    IconButton(onClick = remember(viewModel) { { viewModel.refreshOnlineStatus() } }, enabled = !isLoadingOnline.value) {
        NoticeOnlineStatusIcon(isLoadingOnline)
    }
    // This only raises the flag. Showing the dialog is left to whoever reads showTokenDialog.
    IconButton(
        onClick = remember { { showTokenDialog.value = true } }
    ) {
        Icon(Icons.Default.Settings, contentDescription = "设置 Token")
    }
    IconButton(
        onClick = remember(context) {
            {
                // An ACTION_VIEW intent with a web URI hands the page to whichever app handles
                // browsing.
                val browserIntent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://notice.publisher.example/")
                )
                context.startActivity(browserIntent)
            }
        }
    ) {
        Icon(Icons.AutoMirrored.Filled.OpenInNew, contentDescription = "前往发布台")
    }
}
