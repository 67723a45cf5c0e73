/*
 * Renders the notice editing form as a column of inputs. Every field reads its value from a State
 * passed in by the caller, and every edit goes back as a call to a NoticeAdminViewModel update
 * method, so the form holds no copy of the data itself. Type and frequency are picked from fixed
 * chip sets whose string codes are sent to the view model. Markdown snippets and action links can
 * be filled in by tapping chips. The caller's showAdvancedSettings flag is the only state changed
 * directly here, and it expands or collapses the extra fields for image, version range and
 * priority.
 */
package online.rendatra.hub.ui.notice

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.AssistChip
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The State parameters are read-only, so a typed character only appears once the view model's
 * update has reached the matching state. showAdvancedSettings is a MutableState because the panel
 * toggle writes it here instead of going through the view model.
 */
@Composable
@Suppress("ComposableFunctionName")
internal fun ColumnScope.NoticeAdminScreenContent(
    viewModel: NoticeAdminViewModel,
    titleState: State<String>,
    typeState: State<String>,
    frequencyState: State<String>,
    contentState: State<String>,
    actionTextState: State<String>,
    actionUrlState: State<String>,
    showAdvancedSettings: MutableState<Boolean>,
    imageUrlState: State<String>,
    minVersionCodeState: State<String>,
    maxVersionCodeState: State<String>,
    priorityState: State<String>,
) {
    // This inner Column adds 16dp of padding and 14dp gaps between the sections, on top of
    // whatever the outer ColumnScope lays out.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Text("公告内容与发布配置", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)

        // 1. 标题
        OutlinedTextField(
            value = titleState.value,
            onValueChange = { viewModel.updateTitle(it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("公告标题") },
            placeholder = { Text("请输入公告标题") },
            trailingIcon = {
                if (titleState.value.isNotEmpty()) {
                    // The clear button is shown only while the title has text, and it clears the
                    // title through the view model like any other edit.
                    IconButton(onClick = { viewModel.updateTitle("") }) {
                        Icon(Icons.Default.Clear, contentDescription = null)
                    }
                }
            },
            supportingText = { Text("${titleState.value.length} 字") },
            singleLine = false,
            maxLines = 2,
            minLines = 1
        )

        // 2. 样式选择
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("展示样式", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // A chip is selected only when typeState holds exactly that code. If the state
                // holds any other string, no chip looks selected. Only the selected chip gets the
                // leading icon.
                listOf(
                    "DIALOG" to "模态弹窗",
                    "BOTTOM_SHEET" to "底部抽屉",
                    "BANNER" to "顶部横幅"
                ).forEach { (value, label) ->
                    FilterChip(
                        selected = typeState.value == value,
                        onClick = { viewModel.updateType(value) },
                        label = { Text(label) },
                        leadingIcon = if (typeState.value == value) { { Icon(Icons.Default.Tune, null) } } else null
                    )
                }
            }
        }

        // 3. 触达频次
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("触达频次 (防打扰控制)", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Four chips may not fit the width, so this row scrolls sideways instead of wrapping.
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Selection works the same way as for the style chips: exact string match against
                // frequencyState, and the icon appears only on the match.
                listOf(
                    "ONCE" to "仅一次",
                    "ONCE_PER_DAY" to "每日首次",
                    "ONCE_PER_VERSION" to "每版本",
                    "ALWAYS" to "每次打开"
                ).forEach { (value, label) ->
                    FilterChip(
                        selected = frequencyState.value == value,
                        onClick = { viewModel.updateFrequency(value) },
                        label = { Text(label) },
                        leadingIcon = if (frequencyState.value == value) { { Icon(Icons.Default.Tune, null) } } else null
                    )
                }
            }
        }

        // 4. 公告正文 (Markdown 富文本快捷插入)
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text("公告正文 (支持 Markdown 富文本)", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each chip sends its key (BOLD, H3, LIST, LINK, CODE) to appendMarkdown, not its
                // label. What text is inserted, and where, is decided by the view model. The
                // labels are only previews.
                listOf(
                    "BOLD" to "**粗体**",
                    "H3" to "### 标题",
                    "LIST" to "• 列表",
                    "LINK" to "链接",
                    "CODE" to "`代码`"
                ).forEach { (type, display) ->
                    SuggestionChip(
                        onClick = { viewModel.appendMarkdown(type) },
                        label = { Text(display) }
                    )
                }
            }
            // 使用高度自适应与换行输入的 textarea
            OutlinedTextField(
                value = contentState.value,
                onValueChange = { viewModel.updateContent(it) },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("请输入公告正文") },
                singleLine = false,
                maxLines = 14,
                minLines = 5
            )
        }

        // 5. 行动标签与跳转
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The weights 1 and 1.4 split the row's width in a 1 : 1.4 ratio. Out of 2.4 parts,
            // the label field gets about 42% and the URL field about 58%.
            OutlinedTextField(
                value = actionTextState.value,
                onValueChange = { viewModel.updateActionText(it) },
                label = { Text("按钮标签") },
                placeholder = { Text("我知道了") },
                modifier = Modifier.weight(1f),
                singleLine = true
            )
            OutlinedTextField(
                value = actionUrlState.value,
                onValueChange = { viewModel.updateActionUrl(it) },
                label = { Text("内置导航或链接 (如 hub://tab/settings)") },
                placeholder = { Text("hub://tab/settings") },
                modifier = Modifier.weight(1.4f),
                singleLine = true
            )
        }

        // 快捷导航链接点选
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            // A tap always replaces the action URL. The button text is overwritten with "前往" plus
            // the chip name only when it is blank or still the default "我知道了". For example, with
            // blank text, tapping 待办清单 sets "前往待办清单". Tapping a second chip afterwards changes the
            // URL but keeps "前往待办清单", because that text is no longer blank or the default.
            listOf(
                "随手日记" to "hub://tab/memos",
                "设置更新" to "hub://tab/settings",
                "待办清单" to "hub://tab/todo",
                "下载主页" to "https://app-home.example/app"
            ).forEach { (name, uri) ->
                AssistChip(
                    onClick = {
                        viewModel.updateActionUrl(uri)
                        if (actionTextState.value.isBlank() || actionTextState.value == "我知道了") {
                            viewModel.updateActionText("前往$name")
                        }
                    },
                    label = { Text(name) }
                )
            }
        }

        // The divider separates the always-visible fields from the collapsible advanced panel
        // below.
        HorizontalDivider()

        // 6. 高级定向过滤 (可折叠面板)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .clickable { showAdvancedSettings.value = !showAdvancedSettings.value }
                .padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // The outer row is clipped to rounded corners before clickable, so the click ripple
            // follows the corners. Tapping anywhere on that row flips showAdvancedSettings.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Icon(Icons.Default.Tune, null, modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
                Spacer(modifier = Modifier.width(8.dp))
                Text("高级定向过滤与配图参数", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
            }
            // The arrow only mirrors the current flag: ExpandLess while the panel is open,
            // ExpandMore while it is closed.
            Icon(
                imageVector = if (showAdvancedSettings.value) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                contentDescription = null
            )
        }

        // Collapsing hides these fields with an animation but does not clear them. Their values
        // come from the passed-in states, so they reappear unchanged when the panel is expanded
        // again.
        AnimatedVisibility(visible = showAdvancedSettings.value) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedTextField(
                    value = imageUrlState.value,
                    onValueChange = { viewModel.updateImageUrl(it) },
                    label = { Text("配图链接") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // The version bounds are sent to the view model as raw text. No numeric
                    // keyboard, filtering or check that the minimum is not above the maximum
                    // happens here.
                    OutlinedTextField(
                        value = minVersionCodeState.value,
                        onValueChange = { viewModel.updateMinVersionCode(it) },
                        label = { Text("最低版本号") },
                        modifier = Modifier.weight(1f),
                        singleLine = true
                    )
                    // This field mirrors the minimum field: same weight, so the two split the row
                    // evenly, and its text also goes unchecked to the view model.
                    OutlinedTextField(
                        value = maxVersionCodeState.value,
                        onValueChange = { viewModel.updateMaxVersionCode(it) },
                        label = { Text("最高版本号") },
                        modifier = Modifier.weight(1f),
                        singleLine = true
                    )
                }
                // Priority is likewise free text passed straight to updatePriority, with any
                // parsing left to code beyond this form.
                OutlinedTextField(
                    value = priorityState.value,
                    onValueChange = { viewModel.updatePriority(it) },
                    label = { Text("优先级") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true
                )
            }
        }
    }
}
