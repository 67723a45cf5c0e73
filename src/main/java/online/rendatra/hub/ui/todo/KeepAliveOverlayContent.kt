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
fun KeepAliveOverlayContent(context: Context, overlayGranted: MutableState<Boolean>) {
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

/*
 * Renders one row of a guidance list that asks the user to allow background auto-start, with its
 * title, hint and trailing control all driven by one shared MutableState flag. Reading
 * autoStartGranted.value makes Compose redraw the row when the flag changes, and the button sets
 * it to true, so the row switches to its configured look at once. AutoStartHelper.isXiaomi() picks
 * between two wordings and two settings screens.
 */

/**
 * The caller owns autoStartGranted and starts it from AutoStartHelper.isAutoStartConfigured, so the
 * granted flag set here (and stored by setAutoStartConfigured) outlasts the caller's state.
 */
@Composable
internal fun KeepAliveAutoStartContent(context: Context, autoStartGranted: MutableState<Boolean>) {

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
            // weight(1f) gives the text column all the width left after the trailing button or
            // label, so long hints wrap instead of pushing that control off the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = androidx.compose.ui.Alignment.Start
            ) {
            Text(
                text = if (AutoStartHelper.isXiaomi()) "2. 小米「后台弹出界面」与自启动" else "2. 厂商后台自启动",
                color = if (autoStartGranted.value) Color(0xFF15803D) else MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodySmall
            )
            // The granted check comes first, so once the flag is true the same confirmation line
            // shows on every device and the isXiaomi() branch is skipped.
            Text(
                text = when {
                    autoStartGranted.value -> "已开启/已配置 · 保障后台唤醒与弹窗"
                    AutoStartHelper.isXiaomi() -> "MIUI关键：开启【后台弹出界面】与【显示悬浮窗】"
                    else -> "保持后台进程活性，确保定时闹钟唤醒全屏强提醒"
                },
                color = if (autoStartGranted.value) Color(0xFF16A34A) else MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp
            )
        }
        // The trailing slot shows either the button or the fixed configured label, never both.
        if (!autoStartGranted.value) {
            FilledTonalButton(
                onClick = {
                    AutoStartHelper.setAutoStartConfigured(context, true)
                    autoStartGranted.value = true
                    if (AutoStartHelper.isXiaomi()) {
                        AutoStartHelper.openMiuiPermissionEditor(context)
                    } else {
                        AutoStartHelper.openAutoStartSetting(context)
                    }
                },
                modifier = Modifier.height(28.dp),
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp)
            ) {
                Text(
                    text = if (AutoStartHelper.isXiaomi()) "放开权限" else "手动设置",
                    fontSize = 11.sp
                )
            }
        } else {
            Text(
                text = "已配置",
                color = Color(0xFF15803D),
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
