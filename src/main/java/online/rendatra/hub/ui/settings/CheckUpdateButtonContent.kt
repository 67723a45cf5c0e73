/*
 * Shows the label of an update-check button: a small spinner with a busy message while the shared
 * Boolean state is true, and a plain prompt otherwise.
 */
package online.rendatra.hub.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class CheckUpdateButtonContent(private val isCheckingUpdate: androidx.compose.runtime.State<Boolean>) {
    @Composable
    operator fun RowScope.invoke() {
        // Reading isCheckingUpdate.value here subscribes this composition to the state, so when
        // the caller flips it, the button content recomposes and swaps between the two labels.
        if (isCheckingUpdate.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = MaterialTheme.colorScheme.onPrimary,
                strokeWidth = 2.dp
            )
            Spacer(Modifier.width(8.dp))
            Text("正在检查最新版本...")
        } else {
            Text("检查新版本")
        }
    }
}
