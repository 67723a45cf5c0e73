/*
 * Turns a notice's settings into labelled tags inside a flow row: style, then frequency, then
 * optional button and jump tags taken from one chosen action.
 */
package online.rendatra.hub.ui.notice

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import online.rendatra.hub.data.model.NoticeDto

@Composable
fun FlowRowScope.NoticeTagsRow(activeNotice: NoticeDto) {
    // 1. 样式 (Style)
    val typeStr = when(activeNotice.type) {
        "DIALOG" -> "模态弹窗"
        "BANNER" -> "顶部横幅"
        "BOTTOM_SHEET" -> "底部抽屉"
        else -> activeNotice.type
    }
    // An unrecognised type or frequency code falls through to its raw value, so new codes still
    // show something.
    NoticeTag(label = "样式", value = typeStr)

    // 2. 频次 (Frequency)
    val freqStr = when(activeNotice.frequency) {
        "ALWAYS" -> "每次打开"
        "ONCE" -> "仅展示一次"
        "ONCE_PER_DAY" -> "每日首次"
        "ONCE_PER_VERSION" -> "每版本一次"
        else -> activeNotice.frequency
    }
    NoticeTag(label = "频次", value = freqStr)

    // 3. 按钮及跳转 (优先取主按钮，否则取第一个按钮)
    val primaryAction = activeNotice.actions.firstOrNull { it.isPrimary } ?: activeNotice.actions.firstOrNull()
    // The button tag and the jump tag are checked separately. An action with text but a blank URL
    // shows only the button tag.
    if (primaryAction != null && primaryAction.text.isNotBlank()) {
        NoticeTag(label = "按钮", value = primaryAction.text)
    }
    if (primaryAction != null && primaryAction.actionUrl.isNotBlank()) {
        val jumpStr = when(primaryAction.actionUrl) {
            "hub://tab/memos" -> "随手日记"
            "hub://tab/todo" -> "待办清单"
            "hub://tab/settings" -> "设置页"
            else -> {
                // Any unknown URL that starts with http, including https, becomes one generic
                // external-link label. Other schemes are shown as they are.
                if (primaryAction.actionUrl.startsWith("http")) "外部链接" else primaryAction.actionUrl
            }
        }
        NoticeTag(label = "跳转", value = jumpStr)
    }
}
