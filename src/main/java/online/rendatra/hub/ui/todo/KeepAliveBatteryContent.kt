/*
 * Renders the status row for step 3, exempting the app from battery optimization, and draws
 * everything from the single batteryIgnored flag. Reading batteryIgnored.value makes the row
 * recompose when the flag changes, which switches the colours, the subtitle and the trailing
 * control together. This composable never writes the flag, so the caller must update it for the
 * row to change.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import online.rendatra.hub.core.util.AutoStartHelper

/**
 * 保活引导 — 第 3 项「忽略电池优化」状态行。
 */
@Composable
fun KeepAliveBatteryContent(
    context: Context,
    batteryIgnored: MutableState<Boolean>
) {
    // SpaceBetween and the weighted column keep the trailing button or label pinned to the right
    // edge.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives this column only the width left after the trailing control is measured,
        // so long subtitles wrap instead of squeezing the button.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Green when exempt and amber when not, matching the trailing control's colours.
            Text(
                text = "3. 忽略电池优化 (后台保活)",
                color = if (batteryIgnored.value) Color(0xFF15803D) else Color(0xFFB45309),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodySmall
            )
            Text(
                text = if (batteryIgnored.value) {
                    "已加入 · 防止长时间待机被深度休眠"
                } else {
                    "未加入 · 手机息屏休眠时可能延迟唤醒"
                },
                color = if (batteryIgnored.value) Color(0xFF16A34A) else Color(0xFFD97706),
                fontSize = 11.sp
            )
        }
        // Only the not-exempt state offers an action; once exempt, a static label takes its place.
        if (!batteryIgnored.value) {
            // The click only calls the helper. The row turns green only after other code sets
            // batteryIgnored to true.
            FilledTonalButton(
                onClick = { AutoStartHelper.requestIgnoreBatteryOptimizations(context) },
                modifier = Modifier.height(28.dp),
                colors = ButtonDefaults.filledTonalButtonColors(
                    containerColor = Color(0xFFD97706),
                    contentColor = Color.White
                ),
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp)
            ) {
                Text("去设置", fontSize = 11.sp)
            }
        } else {
            // Uses the same green as the title's exempt colour so both read as one state.
            Text(
                text = "已加入",
                color = Color(0xFF15803D),
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
