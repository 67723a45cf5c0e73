/*
 * Renders a single status row driven by the caller's overlayGranted state, and reading its value
 * here makes the row recompose whenever that state changes. The left column shows a title and a
 * status line, and both their text and their colors switch on the flag. The right side shows
 * either an action button or a short label. This composable only reads the flag and never writes
 * it, so after the button is pressed the row changes only once other code sets overlayGranted
 * again.
 */
package online.rendatra.hub.ui.todo

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import online.rendatra.hub.core.util.AutoStartHelper

/**
 * 悬浮窗权限一行：显示开启状态，未开启时提供跳转设置的按钮
 */
@Composable
fun KeepAliveGuidanceContent(context: Context, overlayGranted: MutableState<Boolean>) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the text column all the width left after the trailing element, so long
        // status text wraps instead of pushing the button off the row.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                text = "1. \u5e94\u7528\u5916\u5f39\u7a97 (\u60ac\u6d6e\u7a97)",
                color = if (overlayGranted.value) Color(0xFF15803D) else Color(0xFFB91C1C),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodySmall
            )
            Text(
                text = if (overlayGranted.value) "\u5df2\u5f00\u542f \u00b7 \u5141\u8bb8\u8de8\u5e94\u7528\u8df3\u51fa\u5f3a\u63d0\u9192" else "\u672a\u5f00\u542f \u00b7 \u5904\u4e8e\u5e94\u7528\u5916\u65f6\u65e0\u6cd5\u8df3\u51fa\u5f39\u7a97",
                color = if (overlayGranted.value) Color(0xFF16A34A) else Color(0xFFDC2626),
                fontSize = 11.sp
            )
        }
        // Exactly one trailing element is shown at a time: the action button while the flag is
        // false, and a plain label once it is true.
        if (!overlayGranted.value) {
            // The click lambda is remembered per context, so recompositions caused by the flag
            // keep the same handler. It passes the context to AutoStartHelper.openOverlaySetting.
            FilledTonalButton(
                onClick = remember(context) { { AutoStartHelper.openOverlaySetting(context) } },
                modifier = Modifier.height(28.dp),
                colors = ButtonDefaults.filledTonalButtonColors(
                    containerColor = Color(0xFFDC2626),
                    contentColor = Color.White
                ),
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp)
            ) { Text("去开启", fontSize = 11.sp, fontWeight = FontWeight.Bold) }
        } else {
            Text(
                text = "\u5df2\u5f00\u542f", 
                color = Color(0xFF15803D),
                fontSize = 11.sp, 
                fontWeight = FontWeight.Bold
            )
        }
    }
}
