/*
 * Builds two settings cards in Jetpack Compose. The first lists background-run and alert
 * permissions, each with a status line and, where needed, a button that opens the matching system
 * screen. The second shows read-only service addresses and fixed credential captions.
 * SettingsCardContent stacks six private permission rows; each row reads one caller-owned
 * MutableState<Boolean> and passes the Context to an AutoStartHelper method on click. Nothing here
 * writes those states, so a row changes only after the caller updates its value and recomposition
 * runs. ServiceConfigCardContent reads five State<String> values and hands them to
 * BuiltInConfigItem, which lays out the icon, title, address and caption.
 */
package online.rendatra.hub.ui.settings

import android.content.Context
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Article
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import online.rendatra.hub.core.util.AutoStartHelper

/**
 * 设置卡片内容组件
 *
 * 安卓后台守护与强提醒权限管理模块，展示各项权限状态，已授权的条目隐藏跳转按钮。
 * 包含：系统通知、电池优化、SYSTEM_ALERT_WINDOW、自启动与后台弹窗（小米MIUI适配）、精确闹钟权限 (Android 12+)、DND免打扰策略权限。
 */
@Composable
fun SettingsCardContent(
    context: Context,
    notificationEnabled: MutableState<Boolean>,
    batteryOptimizedIgnored: MutableState<Boolean>,
    overlayAllowed: MutableState<Boolean>,
    autoStartGranted: MutableState<Boolean>,
    exactAlarmAllowed: MutableState<Boolean>,
    dndAllowed: MutableState<Boolean>,
    urgentChannelBypassesDnd: MutableState<Boolean>
) {
    // The outer column pads the card by 16dp and puts 12dp between every child, dividers included.
    // Each divider's own 2dp vertical padding therefore adds to that 12dp gap.
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(
            text = "后台运行与强提醒设置",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold
        )

        Text(
            text = "保障紧急待办在息屏或后台休眠时准时亮屏唤醒与振铃提醒。",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        // Rows appear in a fixed order, and each receives only the state it displays. The DND row
        // is the one exception and takes two.
        CoreNotificationPermissionItem(context, notificationEnabled)

        HorizontalDivider(modifier = Modifier.padding(horizontal = 0.dp, vertical = 2.dp))

        BatteryOptimizationPermissionItem(context, batteryOptimizedIgnored)

        HorizontalDivider(modifier = Modifier.padding(horizontal = 0.dp, vertical = 2.dp))

        FloatingOverlayPermissionItem(context, overlayAllowed)

        HorizontalDivider(modifier = Modifier.padding(horizontal = 0.dp, vertical = 2.dp))

        MiuiAutoStartPermissionItem(context, autoStartGranted)

        // Build.VERSION_CODES.S is API 31. On API 30 or lower, both this divider and the
        // exact-alarm row are skipped, which keeps one divider between each remaining pair of
        // rows. Moving the divider outside the if would leave two stacked dividers on those
        // devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            HorizontalDivider(modifier = Modifier.padding(horizontal = 0.dp, vertical = 2.dp))

            ExactAlarmPermissionItem(context, exactAlarmAllowed)
        }

        HorizontalDivider(modifier = Modifier.padding(horizontal = 0.dp, vertical = 2.dp))

        // This row receives two states because its caption and color depend on both permission
        // access and the urgent channel's bypass setting.
        DndPolicyPermissionItem(context, dndAllowed, urgentChannelBypassesDnd)
    }
}

/**
 * 系统通知权限条目卡片
 */
@Composable
private fun CoreNotificationPermissionItem(
    context: Context,
    notificationEnabled: MutableState<Boolean>
) {
    // All permission rows share this layout. The text column takes weight(1f), meaning all width
    // left after the button, so long captions wrap instead of pushing the button out. When the
    // button is absent, the column fills the whole row.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = "系统通知权限",
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold
            )
            // Caption and color switch on the same value. The off state uses the theme's error
            // color, while the later rows use fixed color literals for their off states.
            Text(
                text = if (notificationEnabled.value) "已开启 · 允许弹出悬浮通知与全屏强提醒" else "未开启 · 无法收到任何待办提醒通知",
                style = MaterialTheme.typography.bodySmall,
                color = if (notificationEnabled.value) Color(0xFF16A34A) else MaterialTheme.colorScheme.error
            )
        }
        // The button exists only while the permission is off. Once the caller sets the state to
        // true, this row offers no way back to the system screen.
        if (!notificationEnabled.value) {
            FilledTonalButton(
                onClick = { AutoStartHelper.openNotificationSetting(context) },
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)
            ) {
                // sizeIn(maxHeight = 30.dp) caps the label's height so the tonal button stays
                // compact beside the two-line text column.
                Text(
                    text = "去授权",
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.sizeIn(maxHeight = 30.dp)
                )
            }
        }
    }
}

/**
 * 电池优化（电池白名单）条目卡片
 */
@Composable
private fun BatteryOptimizationPermissionItem(
    context: Context,
    batteryOptimizedIgnored: MutableState<Boolean>
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = "电池优化白名单 (防休眠杀进程)",
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold
            )
            // The off state uses a color literal rather than the theme error color, matching the
            // caption's wording that reminders may only be delayed.
            Text(
                text = if (batteryOptimizedIgnored.value) "已加入白名单 · 系统待机时不会阻断闹钟唤醒" else "未加入 · 手机息屏休眠时可能延迟提醒",
                style = MaterialTheme.typography.bodySmall,
                color = if (batteryOptimizedIgnored.value) Color(0xFF16A34A) else Color(0xFFD97706)
            )
        }
        // Only the Context is passed; which settings screen opens is decided inside
        // AutoStartHelper.requestIgnoreBatteryOptimizations.
        if (!batteryOptimizedIgnored.value) {
            FilledTonalButton(
                onClick = { AutoStartHelper.requestIgnoreBatteryOptimizations(context) },
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)
            ) {
                Text(
                    text = "去设置",
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.sizeIn(maxHeight = 30.dp)
                )
            }
        }
    }
}

/**
 * 应用外悬浮窗权限卡片
 */
@Composable
private fun FloatingOverlayPermissionItem(
    context: Context,
    overlayAllowed: MutableState<Boolean>
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = "应用外悬浮弹窗 (在其他应用上层显示)",
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold
            )
            // The off caption says reminders fall back to notification-bar ringing only. Its color
            // literal differs from the battery row's.
            Text(
                text = if (overlayAllowed.value) "已开启 · 位于桌面或其他应用时可直接弹出强提醒" else "未开启 · 处于应用外时无法直接弹窗，仅通知栏响铃",
                style = MaterialTheme.typography.bodySmall,
                color = if (overlayAllowed.value) Color(0xFF16A34A) else Color(0xFFDC2626)
            )
        }
        if (!overlayAllowed.value) {
            FilledTonalButton(
                onClick = { AutoStartHelper.openOverlaySetting(context) },
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)
            ) {
                Text(
                    text = "去授权",
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.sizeIn(maxHeight = 30.dp)
                )
            }
        }
    }
}

/**
 * 厂商自启动与小米后台弹出界面权限卡片
 */
@Composable
private fun MiuiAutoStartPermissionItem(
    context: Context,
    autoStartGranted: MutableState<Boolean>
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            // The title branches on AutoStartHelper.isXiaomi alone. The caption and button label
            // branch on both that flag and autoStartGranted.
            Text(
                text = if (AutoStartHelper.isXiaomi) "小米【后台弹出界面】与自启动" else "厂商自启动与后台保护",
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold
            )
            // The caption picks one of three texts in order. If granted, it shows the manufacturer
            // label with a ready prefix. Otherwise, if isXiaomi is true, it shows the instruction
            // text. Otherwise it shows the bare manufacturer label. Example: granted=false and
            // isXiaomi=false gives the same 适配 text as granted=true, minus the 已就绪/已配置 prefix.
            Text(
                text = if (autoStartGranted.value) "已就绪/已配置 · 适配: ${AutoStartHelper.getDeviceManufacturerLabel()}" else if (AutoStartHelper.isXiaomi) "MIUI/HyperOS关键：开启【后台弹出界面】与【显示悬浮窗】" else "适配: ${AutoStartHelper.getDeviceManufacturerLabel()}",
                style = MaterialTheme.typography.bodySmall,
                color = if (autoStartGranted.value) Color(0xFF16A34A) else MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // Unlike every other row, this button is always shown, even when granted, so the screen
        // can be reopened. The click target depends only on isXiaomi, not on the granted state.
        FilledTonalButton(
            onClick = {
                if (AutoStartHelper.isXiaomi) {
                    AutoStartHelper.openMiuiPermissionEditor(context)
                } else {
                    AutoStartHelper.openAutoStartSetting(context)
                }
            },
            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)
        ) {
            // The label uses the same order as the caption: granted wins first, and only then does
            // isXiaomi pick between the two action labels.
            Text(
                text = if (autoStartGranted.value) "已设置" else if (AutoStartHelper.isXiaomi) "设权限" else "设自启",
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.sizeIn(maxHeight = 30.dp)
            )
        }
    }
}

/**
 * 精确闹钟调度权限 (SCHEDULE_EXACT_ALARM) 卡片
 */
@Composable
private fun ExactAlarmPermissionItem(
    context: Context,
    exactAlarmAllowed: MutableState<Boolean>
) {
    // The caller composes this row only on API 31 and above. The row itself performs no version
    // check.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = "精确闹钟权限 (SCHEDULE_EXACT_ALARM)",
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                text = if (exactAlarmAllowed.value) "已授权 · 精准在到期秒级唤醒并响铃" else "未授权 · 到期提醒可能产生数分钟漂移",
                style = MaterialTheme.typography.bodySmall,
                color = if (exactAlarmAllowed.value) Color(0xFF16A34A) else Color(0xFFD97706)
            )
        }
        // As with the other rows, the button disappears once exactAlarmAllowed is true.
        if (!exactAlarmAllowed.value) {
            FilledTonalButton(
                onClick = { AutoStartHelper.openExactAlarmSetting(context) },
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)
            ) {
                Text(
                    text = "去允许",
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.sizeIn(maxHeight = 30.dp)
                )
            }
        }
    }
}

/**
 * 免打扰通知策略访问权限 (ACCESS_NOTIFICATION_POLICY) 卡片
 */
@Composable
private fun DndPolicyPermissionItem(
    context: Context,
    dndAllowed: MutableState<Boolean>,
    urgentChannelBypassesDnd: MutableState<Boolean>
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = "免打扰访问权限 (ACCESS_NOTIFICATION_POLICY)",
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold
            )
            // Three captions are checked in order: both states true gives the full-effect text;
            // dndAllowed alone gives the ready text; otherwise the not-granted text. Example:
            // dndAllowed=true with urgentChannelBypassesDnd=false shows the second caption. The
            // color still falls to the warning literal, though, because green requires both values
            // to be true.
            Text(
                text = if (dndAllowed.value && urgentChannelBypassesDnd.value) "已授权且强提醒渠道已生效 · 开启免打扰模式时仍能响铃并弹出紧急提醒" else if (dndAllowed.value) "已授权 · 免打扰穿透配置就绪" else "未授权 · 开启免打扰时紧急提醒可能被静音",
                style = MaterialTheme.typography.bodySmall,
                color = if (dndAllowed.value && urgentChannelBypassesDnd.value) Color(0xFF16A34A) else Color(0xFFD97706)
            )
        }
        // The button hides as soon as dndAllowed is true, even if urgentChannelBypassesDnd is
        // still false. This row offers no action for the channel half.
        if (!dndAllowed.value) {
            FilledTonalButton(
                onClick = { AutoStartHelper.openNotificationPolicyAccessSetting(context) },
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)
            ) {
                Text(
                    text = "去允许",
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.sizeIn(maxHeight = 30.dp)
                )
            }
        }
    }
}

/**
 * Shows service endpoints and one caption per service, with no input controls. The five State
 * values are only read, so the card recomposes when any of them changes. Because it is declared on
 * ColumnScope, it can be called only from inside a column scope. The body still builds its own
 * padded Column and uses no scope member.
 */
@Composable
fun ColumnScope.ServiceConfigCardContent(
    blogBaseUrl: State<String>,
    todoBaseUrl: State<String>,
    memosBaseUrl: State<String>,
    aiBaseUrl: State<String>,
    deepSeekModel: State<String>
) {
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // SpaceBetween places the icon-and-title cluster at the start and the badge at the end of
        // the header row.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // A null contentDescription marks the icon as decorative, so accessibility
                // services skip it.
                Icon(imageVector = Icons.Default.Lock, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                Text(text = "服务配置与凭据", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            }
            // The Surface with CircleShape gives the badge text a pill-shaped, theme-colored
            // background. The badge is fixed text and does not depend on any state.
            Surface(shape = CircleShape, color = MaterialTheme.colorScheme.primaryContainer) {
                Text(
                    text = "👑 已激活·终身 VIP",
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.primary
                )
            }
        }
        // This is static text and is not derived from any parameter.
        Text(
            text = "云端服务地址、Halo PAT、Vikunja 同步令牌及 AI 智能助手均已永久内置绑定，开箱即用，无需配置且不可篡改。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )

        HorizontalDivider(modifier = Modifier.padding(vertical = 2.dp))

        // Four rows follow in a fixed order. Each pairs one State's current value with a literal
        // caption.
        BuiltInConfigItem(
            icon = Icons.Default.Article,
            title = "Halo 博客服务",
            baseUrl = blogBaseUrl.value,
            tokenStatus = "PAT 访问令牌：已官方内置绑定 🔒"
        )

        HorizontalDivider(modifier = Modifier.padding(vertical = 2.dp))

        BuiltInConfigItem(
            icon = Icons.Default.CheckCircle,
            title = "Vikunja 待办同步",
            baseUrl = todoBaseUrl.value,
            tokenStatus = "API 令牌：已官方内置绑定 · 启用多端云同步 🔒"
        )

        HorizontalDivider(modifier = Modifier.padding(vertical = 2.dp))

        BuiltInConfigItem(
            icon = Icons.Default.EditNote,
            title = "Memos 便签服务",
            baseUrl = memosBaseUrl.value,
            tokenStatus = "服务节点：已官方内置绑定 🔒"
        )

        HorizontalDivider(modifier = Modifier.padding(vertical = 2.dp))

        // Only this row puts a state into its caption. The text is rebuilt from
        // deepSeekModel.value on every recomposition.
        BuiltInConfigItem(
            icon = Icons.Default.AutoAwesome,
            title = "AI 智能助手 (Magpie)",
            baseUrl = aiBaseUrl.value,
            tokenStatus = "模型: ${deepSeekModel.value} · 访问密钥已内置锁定 🔒"
        )
    }
}

/**
 * One read-only service row: icon, name, base address and the fixed token caption.
 */
@Composable
private fun BuiltInConfigItem(icon: ImageVector, title: String, baseUrl: String, tokenStatus: String) {
    // The icon sits beside a three-line text column with 12dp between them. Nothing here truncates
    // or validates the strings.
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // The icon is decorative for accessibility, as in the header.
        Icon(imageVector = icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        Column {
            Text(text = title, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
            Text(text = baseUrl, style = MaterialTheme.typography.bodySmall)
            Text(text = tokenStatus, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
