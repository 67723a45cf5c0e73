/*
 * Fills a button's row with one of two labels, chosen by isPublishing: a spinner with a syncing
 * message, or a send icon with a bold publish caption.
 */
package online.rendatra.hub.ui.notice

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.PublishButtonLabel(isPublishing: State<Boolean>) {
    // Reading value here subscribes the label to the state, so it swaps between the two forms when
    // publishing starts or ends.
    if (isPublishing.value) {
        // With a 20dp size and a 2dp stroke, the spinner stays close to the text height, and it
        // uses the onPrimary colour.
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = MaterialTheme.colorScheme.onPrimary,
            strokeWidth = 2.dp
        )
        Spacer(Modifier.width(10.dp))
        Text("正在同步发布至 VPS...")
    } else {
        // The null content description leaves the icon unannounced to accessibility services, and
        // the text beside it carries the meaning.
        Icon(Icons.AutoMirrored.Filled.Send, null)
        Spacer(Modifier.width(8.dp))
        Text("发布上线", fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}
