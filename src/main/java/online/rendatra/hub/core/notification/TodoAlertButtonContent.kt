/*
 * Holds three reusable Compose button contents for mark done, snooze and close. Each is a RowScope
 * lambda placing an icon, a spacer and then text, so it is passed as the content of a Row-based
 * composable such as a Button. The icons pass a null contentDescription, which leaves the text as
 * the accessible label.
 */
package online.rendatra.hub.core.notification

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Snooze
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object TodoAlertButtonContent {
    /**
     * The primary action uses a default-size icon, an 8dp gap and larger bold text. Snooze and
     * close share an 18dp icon, a 4dp gap and 13sp text.
     */
    internal val markDone: @Composable RowScope.() -> Unit = { 
                Icon(Icons.Default.Check, null)
                Spacer(Modifier.width(8.dp))
                Text("标为完成", fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }

    internal val snooze: @Composable RowScope.() -> Unit = { 
                Icon(Icons.Default.Snooze, null, Modifier.size(18.dp))
                Spacer(Modifier.width(4.dp))
                Text("稍后 10 分钟", fontSize = 13.sp)
            }

    internal val close: @Composable RowScope.() -> Unit = { 
                Icon(Icons.Default.Close, null, Modifier.size(18.dp))
                Spacer(Modifier.width(4.dp))
                Text("关闭提醒", fontSize = 13.sp)
            }
}
