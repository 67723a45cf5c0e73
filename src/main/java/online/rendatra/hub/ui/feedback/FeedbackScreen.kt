/*
 * Renders a feedback form whose contents all come from FeedbackViewModel.uiState. Every chip, text
 * field and button, and the environment card, reports user input back through a view-model
 * callback, and the screen redraws from the next state. The screen keeps no form state itself; the
 * only state it remembers is the scroll position. After submit, uiState.submissionResult picks one
 * of two dialogs, Success or QueuedOffline. Each closing path calls dismissResult before
 * onBackClick, except "submit another", which calls resetForm and stays on the screen.
 */
package online.rendatra.hub.ui.feedback

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import online.rendatra.hub.data.repository.FeedbackSubmitResult

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FeedbackScreen(
    viewModel: FeedbackViewModel,
    onBackClick: () -> Unit
) {
    // collectAsState() with no initial value only works on a StateFlow, so uiState always has a
    // current value, and each new emission recomposes the whole screen.
    val uiState by viewModel.uiState.collectAsState()
    // The context is read here, during composition, because the clipboard and Toast code below
    // runs inside onClick lambdas, where LocalContext cannot be read.
    val context = LocalContext.current

    // innerPadding is applied before verticalScroll, so the scrolling column starts below the top
    // app bar and is not drawn under it.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("问题反馈") },
                navigationIcon = {
                    feedbackBackNavigation(onBackClick = onBackClick)
                }
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // The privacy notice shows on every render, regardless of state, tinted with
            // errorContainer at half alpha so it reads as a warning without looking like the real
            // error banner below.
            Surface(
                color = MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.5f),
                shape = MaterialTheme.shapes.medium
            ) {
                Text(
                    "反馈将公开同步至问题库，请勿填写密码、手机号等隐私信息。",
                    modifier = Modifier.padding(12.dp),
                    style = MaterialTheme.typography.bodySmall
                )
            }

            // The error banner is added to the layout only while generalError is non-null; setting
            // it back to null removes the banner entirely.
            if (uiState.generalError != null) {
                Surface(
                    color = MaterialTheme.colorScheme.errorContainer,
                    shape = MaterialTheme.shapes.medium
                ) {
                    generalErrorContent(viewModel = viewModel, uiState = uiState)
                }
            }

            // 反馈大类芯片
            Column(
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text("反馈类型", style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The first item of each pair is the key passed to onTypeSelected, and the
                    // second is only the visible label. If uiState.type holds a string that
                    // matches none of these keys, no chip appears selected.
                    val feedbackTypes = listOf(
                        "bug" to "Bug 缺陷",
                        "feature" to "功能建议",
                        "ux" to "体验优化",
                        "other" to "其他"
                    )
                    // A chip counts as selected when uiState.type equals its key. Only the
                    // selected chip gets the check icon; the others pass null, so they have no
                    // leading slot at all.
                    feedbackTypes.forEach { (key, label) ->
                        FilterChip(
                            selected = uiState.type == key,
                            onClick = { viewModel.onTypeSelected(key) },
                            label = { Text(label) },
                            leadingIcon = if (uiState.type == key) {
                                { Icon(Icons.Default.Check, contentDescription = null, modifier = Modifier.size(FilterChipDefaults.IconSize)) }
                            } else null
                        )
                    }
                }
            }

            // 影响严重程度芯片
            Column(
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text("影响程度", style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Severity uses the same key/label pattern as the type chips, with no leading
                    // icon. A selected chip is marked only by FilterChip's own selected styling.
                    val severities = listOf(
                        "low" to "低",
                        "medium" to "中",
                        "high" to "高",
                        "critical" to "严重"
                    )
                    severities.forEach { (key, label) ->
                        FilterChip(
                            selected = uiState.severity == key,
                            onClick = { viewModel.onSeveritySelected(key) },
                            label = { Text(label) }
                        )
                    }
                }
            }

            // titleError drives both the supporting text and the red error styling. When it is
            // null, supportingText draws nothing and the field looks normal.
            OutlinedTextField(
                value = uiState.title,
                onValueChange = { viewModel.onTitleChanged(it) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("标题") },
                placeholder = { Text("一句话概括问题") },
                supportingText = { uiState.titleError?.let { Text(it) } },
                isError = uiState.titleError != null,
                singleLine = true
            )

            // contentError is shown the same way as titleError. The minimum length quoted in the
            // placeholder is only hint text here; this screen does not count characters itself.
            OutlinedTextField(
                value = uiState.content,
                onValueChange = { viewModel.onContentChanged(it) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("详细描述") },
                placeholder = { Text("请描述遇到的问题或建议，至少 10 字") },
                supportingText = { uiState.contentError?.let { Text(it) } },
                isError = uiState.contentError != null,
                maxLines = 12,
                minLines = 5
            )

            // The repro and contact fields have no error state. Their length limits appear only as
            // fixed supporting text, and this screen passes every keystroke straight to the view
            // model without cutting it short.
            OutlinedTextField(
                value = uiState.repro,
                onValueChange = { viewModel.onReproChanged(it) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("复现步骤（选填）") },
                placeholder = { Text("1. 打开… 2. 点击… 3. 出现…") },
                supportingText = { Text("最多 2000 字") },
                maxLines = 8,
                minLines = 3
            )

            OutlinedTextField(
                value = uiState.contact,
                onValueChange = { viewModel.onContactChanged(it) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("联系方式（选填）") },
                placeholder = { Text("邮箱或其他联系方式") },
                supportingText = { Text("最多 100 字，便于我们联系您") },
                singleLine = true
            )

            // The card shows the device and environment data that uiState exposes.
            // feedbackCardContent renders it and handles expanding and collapsing it.
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f))
            ) {                        feedbackCardContent(viewModel = viewModel, uiState = uiState)
            }

            Spacer(modifier = Modifier.height(8.dp))

            // The button is disabled while isSubmitting is true, so repeated taps cannot call
            // submit again until the view model clears the flag.
            Button(
                onClick = { viewModel.submit() },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                enabled = !uiState.isSubmitting
            ) {
                // During submission, a 20dp spinner replaces the label inside the fixed 48dp-high
                // button, so the layout does not jump.
                if (uiState.isSubmitting) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                } else {
                    Text("提交反馈")
                }
            }
        }
    }

    // 结果对话选择框 (Dialog)
    when (val result = uiState.submissionResult) {
        is FeedbackSubmitResult.Success -> {
            // This dialog stays up as long as submissionResult is Success. Dismissing it first
            // clears the result through dismissResult and then leaves the screen through
            // onBackClick.
            AlertDialog(
                onDismissRequest = {
                    viewModel.dismissResult()
                    onBackClick()
                },
                confirmButton = {
                    if (result.url.isNotBlank()) {
                        // This button appears only when the result carries a non-blank url. It
                        // copies the url as plain text under a "反馈链接" label, shows a short toast,
                        // and then follows the same dismiss-then-back path.
                        FilledTonalButton(onClick = {
                            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            clipboard.setPrimaryClip(ClipData.newPlainText("反馈链接", result.url))
                            Toast.makeText(context, "已复制跟踪链接至剪贴板", Toast.LENGTH_SHORT).show()
                            viewModel.dismissResult()
                            onBackClick()
                        }) {
                            Text("复制链接")
                        }
                    } else {
                        // With a blank url there is nothing to copy, so a plain "done" button
                        // takes the copy button's place and only closes the dialog and leaves the
                        // screen.
                        Button(onClick = {
                            viewModel.dismissResult()
                            onBackClick()
                        }) {
                            Text("完成")
                        }
                    }
                },
                dismissButton = {
                    TextButton(onClick = { viewModel.resetForm() }) {
                        // This calls resetForm only, not dismissResult or onBackClick, so the user
                        // stays on this screen to start a new report.
                        Text("再提交一条")
                    }
                },
                title = { Text(if (result.duplicate) "提示：反馈已接收" else "🎉 提交成功") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The duplicate flag picks both the title and this body text. The body
                        // tells the user that an identical report within five minutes was merged
                        // rather than filed again.
                        Text(if (result.duplicate) "检测到 5 分钟内提交了相同反馈，系统已去重受理。" else "您的反馈已成功同步至公开问题库，我们将持续排查并处理。")
                        if (result.url.isNotBlank()) {
                            // The url is repeated in the body so the user can see the link.
                            // Whether a copy button appears is decided separately, by the same
                            // isNotBlank check.
                            Text("公开跟踪链接:\n${result.url}", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            )
        }
        is FeedbackSubmitResult.QueuedOffline -> {
            // The offline dialog has one button, and its dismiss path matches the Success dialog:
            // dismissResult first, then onBackClick. There is no option to submit another report
            // from this dialog.
            AlertDialog(
                onDismissRequest = {
                    viewModel.dismissResult()
                    onBackClick()
                },
                confirmButton = {
                    Button(onClick = {
                        viewModel.dismissResult()
                        onBackClick()
                    }) {
                        Text("知道了")
                    }
                },
                title = { Text("已加入离线队列") },
                text = { Text("当前无法连接服务器，反馈已保存在本机，网络恢复后将自动提交。") }
            )
        }
        else -> {}
    }
}

@Composable
private fun feedbackBackNavigation(onBackClick: () -> Unit) {
    // Back navigation is a text button labelled "返回" rather than an arrow icon, and it calls the
    // same onBackClick that the result dialogs use.
    TextButton(onClick = onBackClick) {
        Text("返回")
    }
}

@Composable
private fun generalErrorContent(viewModel: FeedbackViewModel, uiState: FeedbackUiState) {
    // orEmpty() turns a null generalError into an empty string, so this composable renders even if
    // it is called while no error is set.
    Text(uiState.generalError.orEmpty())
}

@Composable
private fun feedbackCardContent(viewModel: FeedbackViewModel, uiState: FeedbackUiState) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The arrow prefix follows isEnvExpanded. The clickable modifier covers the full-width
        // header, so a tap anywhere on that row calls toggleEnvExpanded.
        Text(
            (if (uiState.isEnvExpanded) "▾ " else "▸ ") + "设备与环境信息（自动附带）",
            modifier = Modifier.fillMaxWidth().clickable { viewModel.toggleEnvExpanded() },
            style = MaterialTheme.typography.labelLarge
        )
        // The detail lines are composed only while the card is expanded. When collapsed, the card
        // shows just the header line.
        if (uiState.isEnvExpanded) {
            // The version line puts versionCode in parentheses after appVersion; for example,
            // appVersion 1.2 with versionCode 12 renders as "应用版本：1.2 (12)".
            Text("应用版本：${uiState.appVersion} (${uiState.versionCode})", style = MaterialTheme.typography.bodySmall)
            Text("系统版本：Android ${uiState.androidVersion}", style = MaterialTheme.typography.bodySmall)
            Text("设备型号：${uiState.deviceModel}", style = MaterialTheme.typography.bodySmall)
            // currentTab is shown exactly as uiState holds it, so whatever tab value the view
            // model records appears here unchanged.
            Text("当前页面：${uiState.currentTab}", style = MaterialTheme.typography.bodySmall)
        }
    }
}
