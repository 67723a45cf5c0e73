/*
 * Switches between a small progress spinner and a refresh icon, depending on whether an online
 * load is running.
 */
package online.rendatra.hub.ui.notice

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun NoticeOnlineStatusIcon(isLoadingOnline: State<Boolean>) {
    // Reading the State value here makes this icon recompose each time the loading flag flips.
    if (isLoadingOnline.value) {
        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
    } else {
        Icon(Icons.Default.Refresh, contentDescription = "刷新线上状态")
    }
}
