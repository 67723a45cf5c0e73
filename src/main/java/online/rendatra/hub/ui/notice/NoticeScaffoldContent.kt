/*
 * Lays out the body of the notice admin screen and supplies the small labels, icons and buttons
 * used by its top bar, token dialog and clear dialog. Form values arrive as plain values and are
 * only displayed here. Presets, loading the online notice, publishing and saving the token all go
 * through the view model, and their results appear as snackbars launched on the caller's scope.
 * The caller owns the publish-dialog flag, while this file owns the advanced-settings and
 * preview-request flags.
 */
package online.rendatra.hub.ui.notice

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import online.rendatra.hub.data.model.NoticeDto

/**
 * Body of the notice admin screen: online status, presets, live preview, the form, and the
 * publish / preview / take-offline buttons with the publish confirm dialog. The pieces read
 * State objects, so the plain values are handed on through rememberUpdatedState.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun NoticeScaffoldContent(
    paddingValues: PaddingValues,
    latestNotice: NoticeDto?,
    model: NoticeAdminViewModel,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    title: String,
    content: String,
    type: String,
    frequency: String,
    imageUrl: String,
    actionText: String,
    actionUrl: String,
    minVersionCode: String,
    maxVersionCode: String,
    priority: String,
    isClearing: Boolean,
    isPublishing: Boolean,
    showTokenDialog: MutableState<Boolean>,
    showPublishDialog: MutableState<Boolean>,
    onClearRequest: () -> Unit,
    onPreviewRequest: () -> Unit,
    onActionTextChange: (String) -> Unit,
    onMinVersionCodeChange: (String) -> Unit,
    onMaxVersionCodeChange: (String) -> Unit,
    onTypeSelect: (String) -> Unit,
    onFrequencySelect: (String) -> Unit,
) {
    // Lives only in this composable, so the advanced section's open state survives recomposition
    // but is lost when this content leaves composition.
    val showAdvancedSettings = remember { mutableStateOf(false) }
    // The preview card only sets a flag; it is handed on to the screen's preview dialog here.
    val showLivePreviewModal = remember { mutableStateOf(false) }
    // The effect is keyed on the flag, so it restarts each time the flag changes. On true it
    // resets the flag and opens the preview. Resetting matters: the next request flips false to
    // true again, which changes the key and restarts the effect; the reset's own restart with
    // false does nothing.
    LaunchedEffect(showLivePreviewModal.value) {
        if (showLivePreviewModal.value) {
            showLivePreviewModal.value = false
            onPreviewRequest()
        }
    }

    // Scaffold padding is applied before verticalScroll, so the bars stay outside the scrolling
    // area. The bottom padding comes after it, so it becomes a 24dp gap at the end of the scrolled
    // content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(paddingValues)
            .verticalScroll(rememberScrollState())
            .padding(bottom = 24.dp),
    ) {
        // 线上状态
        Card(Modifier.fillMaxWidth().padding(16.dp)) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("当前线上公告", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                // With no online notice, only a placeholder line appears, and there is no load
                // button.
                if (latestNotice == null) {
                    Text("线上暂无公告", color = MaterialTheme.colorScheme.onSurfaceVariant)
                } else {
                    Text(latestNotice.title)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        NoticeTagsRow(latestNotice)
                    }
                    // Copies the online notice into the form through the view model, then shows
                    // the snackbar in a launched coroutine so the click handler returns at once.
                    TextButton(onClick = {
                        model.loadOnlineNoticeToForm(latestNotice)
                        scope.launch { NoticeLoadedSnackbar(snackbarHostState) }
                    }) { Text("载入到编辑器") }
                }
            }
        }

        // 预设模板
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // One chip is drawn per preset, in list order. Its label joins the icon and the name
            // with no separator, and a tap hands that preset to applyPreset.
            model.presets.forEach { preset ->
                AssistChip(onClick = { model.applyPreset(preset) }, label = { Text("${preset.icon}${preset.name}") })
            }
        }

        Card(Modifier.fillMaxWidth().padding(16.dp)) {
            // showLivePreviewModal is the only writable state this card receives. Setting it is
            // how the card asks for the preview dialog handled by the effect above.
            NoticeAdminCardContent(
                showLivePreviewModal = showLivePreviewModal,
                imageUrl = rememberUpdatedState(imageUrl),
                title = rememberUpdatedState(title),
                content = rememberUpdatedState(content),
                actionUrl = rememberUpdatedState(actionUrl),
                actionText = rememberUpdatedState(actionText),
            )
        }

        Card(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
            // The form gets the view model itself alongside read-only States, so its edits reach
            // the caller only through the view model and come back as new values on the next
            // recomposition.
            NoticeAdminScreenContent(
                viewModel = model,
                titleState = rememberUpdatedState(title),
                typeState = rememberUpdatedState(type),
                frequencyState = rememberUpdatedState(frequency),
                contentState = rememberUpdatedState(content),
                actionTextState = rememberUpdatedState(actionText),
                actionUrlState = rememberUpdatedState(actionUrl),
                showAdvancedSettings = showAdvancedSettings,
                imageUrlState = rememberUpdatedState(imageUrl),
                minVersionCodeState = rememberUpdatedState(minVersionCode),
                maxVersionCodeState = rememberUpdatedState(maxVersionCode),
                priorityState = rememberUpdatedState(priority),
            )
        }

        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Publishing goes through the confirm dialog instead of starting directly. The button
            // is disabled while a publish or a clear is running, so these buttons cannot start one
            // while the other is in progress.
            Button(
                onClick = { showPublishDialog.value = true },
                enabled = !isPublishing && !isClearing,
                modifier = Modifier.fillMaxWidth(),
            ) {
                // Passing isPublishing as State lets the label switch as soon as the publish state
                // changes.
                PublishButtonLabel(rememberUpdatedState(isPublishing))
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Preview has no enabled condition, so it stays usable while a publish or clear is
                // running.
                OutlinedButton(onClick = onPreviewRequest, modifier = Modifier.weight(1f)) { Text("弹窗预览") }
                // Disabled under the same two flags as publish, and the label shows progress while
                // clearing.
                OutlinedButton(onClick = onClearRequest, enabled = !isClearing && !isPublishing, modifier = Modifier.weight(1f)) {
                    Text(if (isClearing) "正在下线..." else "一键下线全部")
                }
            }
        }
    }

    // ===== 发布确认弹窗 =====
    if (showPublishDialog.value) {
        // The dialog text interpolates the current title, type and frequency, so it reflects the
        // form at the moment it is shown. Confirm closes the dialog before calling publishNotice,
        // which prevents a second tap on the same dialog. Success and error messages each go to
        // their own snackbar helper.
        AlertDialog(
            onDismissRequest = { showPublishDialog.value = false },
            title = { Text("确认发布公告？") },
            text = { Text("「$title」将以 $type / $frequency 发布上线，客户端下次回到前台时拉取。") },
            confirmButton = {
                Button(onClick = {
                    showPublishDialog.value = false
                    model.publishNotice(
                        onSuccess = { msg -> scope.launch { NoticeMsgSnackbar(snackbarHostState, msg) } },
                        onError = { err -> scope.launch { NoticeErrorSnackbar(snackbarHostState, err) } },
                    )
                }) { Text("确认发布") }
            },
            dismissButton = {
                TextButton(onClick = { showPublishDialog.value = false }) { Text("取消") }
            },
        )
    }
}

@Composable
internal fun NoticeTopBarTitle() = Text("公告管理")

/**
 * Forwards the click to NoticeBackButton under a shorter parameter name.
 */
@Composable
internal fun BackIconButton(onClick: () -> Unit) = NoticeBackButton(onBackClick = onClick)

@Composable
internal fun NoticeAdminTokenDialogTitle() = Text("管理员口令")

@Composable
internal fun NoticeAdminTokenFieldLabel() = Text("X-Notice-Token")

/**
 * Toggles the caller-owned visibility state. The icon and its description name the action a tap
 * will perform, so while the token is visible it shows VisibilityOff.
 */
@Composable
internal fun NoticeAdminTokenVisibilityIcon(visible: MutableState<Boolean>) {
    IconButton(onClick = { visible.value = !visible.value }) {
        Icon(
            if (visible.value) Icons.Default.VisibilityOff else Icons.Default.Visibility,
            contentDescription = if (visible.value) "隐藏口令" else "显示口令",
        )
    }
}

@Composable
internal fun NoticeAdminClearTokenButtonLabel() = Text("清空输入")

@Composable
internal fun NoticeAdminTokenConfirmButton(
    model: NoticeAdminViewModel,
    scope: CoroutineScope,
    tokenInput: MutableState<String>,
    showTokenDialog: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
) {
    // The input is trimmed before saving, so " abc " is stored as "abc". Closing the dialog and
    // the snackbar happen only when saveAdminToken invokes the trailing lambda.
    Button(onClick = {
        model.saveAdminToken(tokenInput.value.trim()) {
            showTokenDialog.value = false
            scope.launch { snackbarHostState.showSnackbar("管理员口令已保存") }
        }
    }) { Text("保存") }
}

@Composable
internal fun NoticeAdminTokenCancelButtonLabel() = Text("取消")

@Composable
internal fun NoticeAdminClearIcon() = Icon(Icons.Default.Warning, contentDescription = null)

@Composable
internal fun NoticeAdminClearDialogTitle() = Text("下线全部线上公告？")

@Composable
internal fun NoticeAdminClearDialogText() = Text("服务器上的所有公告将被清空，客户端下次拉取后不再展示。")

@Composable
internal fun NoticeAdminClearConfirmButtonLabel() = Text("确认下线")

@Composable
internal fun NoticeAdminClearCancelButtonLabel() = Text("取消")
