/*
 * A Compose screen for editing, previewing, publishing and clearing online notices. The view model
 * exposes every form field and status flag as a mutable flow. The screen collects those flows,
 * passes the current values and setter lambdas to NoticeScaffoldContent, and shows dialogs that
 * are switched by local boolean states. Outcomes of view-model calls are reported through one
 * shared snackbar host, launched in the screen's coroutine scope. The preview builds a NoticeDto
 * from the unsaved fields and renders it with NoticeDialog, without contacting the server.
 */
package online.rendatra.hub.ui.notice

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.compose.runtime.Composable
import kotlinx.coroutines.launch
import online.rendatra.hub.data.model.NoticeActionDto
import online.rendatra.hub.data.model.NoticeDto

/**
 * The opt-in is needed because TopAppBar is marked experimental in Material 3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NoticeAdminScreen(
    onBackClick: () -> Unit,
    viewModel: NoticeAdminViewModel = hiltViewModel()
) {
    // Read once from the composition and handed to the top-bar actions, which need an Android
    // context.
    val context = LocalContext.current
    // The scope is tied to this screen's composition and is cancelled when it leaves. It is used
    // here because showSnackbar suspends and cannot be called directly from click or result
    // callbacks.
    val scope = rememberCoroutineScope()
    // This single remembered host is shared by the Scaffold, the token dialog and the clear
    // dialog, so every message appears in the same place.
    val snackbarHostState = remember { SnackbarHostState() }

    // Each collectAsState subscribes to a view-model flow and triggers recomposition when it
    // emits. Edits written back through the setter lambdas therefore return here as new values.
    val title by viewModel.title.collectAsState()
    val content by viewModel.content.collectAsState()
    val type by viewModel.type.collectAsState()
    val frequency by viewModel.frequency.collectAsState()
    val imageUrl by viewModel.imageUrl.collectAsState()
    val actionText by viewModel.actionText.collectAsState()
    val actionUrl by viewModel.actionUrl.collectAsState()
    val minVersionCode by viewModel.minVersionCode.collectAsState()
    val maxVersionCode by viewModel.maxVersionCode.collectAsState()
    val priority by viewModel.priority.collectAsState()
    val onlineConfig by viewModel.onlineConfig.collectAsState()
    val isLoadingOnline by viewModel.isLoadingOnline.collectAsState()
    val isPublishing by viewModel.isPublishing.collectAsState()
    val isClearing by viewModel.isClearing.collectAsState()
    val adminToken by viewModel.adminToken.collectAsState()

    // 弹窗状态
    val showTokenDialog = remember { mutableStateOf(false) }
    // These flags live only in this composition. The token and publish flags are passed down as
    // whole State objects so that child composables can open or close the dialogs themselves.
    val showPublishDialog = remember { mutableStateOf(false) }
    val showClearConfirmDialog = remember { mutableStateOf(false) }
    val showPreviewDialog = remember { mutableStateOf(false) }

    // This is null when the config is not loaded, when its notices list is null, or when the list
    // is empty. Otherwise it is the first entry in list order.
    val latestNotice = onlineConfig?.notices?.firstOrNull()

    // The system back gesture uses the same callback as the toolbar back icon, so both leave the
    // screen the same way.
    BackHandler(onBack = onBackClick)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { NoticeTopBarTitle() },
                navigationIcon = {
                    BackIconButton(onClick = onBackClick)
                },
                actions = {
                    NoticeTopBarActions(
                        viewModel = viewModel,
                        context = context,
                        isLoadingOnline = viewModel.isLoadingOnline.collectAsState(),
                        showTokenDialog = showTokenDialog
                    )
                }
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { paddingValues ->
        NoticeScaffoldContent(
            paddingValues = paddingValues,
            latestNotice = latestNotice,
            model = viewModel,
            scope = scope,
            snackbarHostState = snackbarHostState,
            title = title,
            content = content,
            type = type,
            frequency = frequency,
            imageUrl = imageUrl,
            actionText = actionText,
            actionUrl = actionUrl,
            minVersionCode = minVersionCode,
            maxVersionCode = maxVersionCode,
            priority = priority,
            isClearing = isClearing,
            isPublishing = isPublishing,
            showTokenDialog = showTokenDialog,
            showPublishDialog = showPublishDialog,
            onClearRequest = { showClearConfirmDialog.value = true },
            onPreviewRequest = { showPreviewDialog.value = true },
            onActionTextChange = { viewModel.actionText.value = it },
            onMinVersionCodeChange = { viewModel.minVersionCode.value = it },
            onMaxVersionCodeChange = { viewModel.maxVersionCode.value = it },
            onTypeSelect = { viewModel.type.value = it },
            onFrequencySelect = { viewModel.frequency.value = it }
        )
    }

    // ===== 管理员口令编辑弹窗 =====
    if (showTokenDialog.value) {
        // The field is seeded from the saved token each time the dialog enters composition. Typing
        // changes only this local copy, and the confirm button is what passes it on. Because
        // remember has no key, a change to adminToken while the dialog is open does not reset the
        // field.
        val tokenInput = remember { mutableStateOf(adminToken) }
        // This starts as false on every opening, so the token is masked until the eye icon toggles
        // it.
        val visible = remember { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = { showTokenDialog.value = false },
            title = { NoticeAdminTokenDialogTitle() },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(
                        text = "发布或下线公告需要通过 VPS OpenResty Lua 校验。预设已内置安全口令，如服务端修改了密钥可在此同步更新：",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // The visual transformation only changes how the text is displayed. tokenInput
                    // still holds the plain characters.
                    OutlinedTextField(
                        value = tokenInput.value,
                        onValueChange = { tokenInput.value = it },
                        label = { NoticeAdminTokenFieldLabel() },
                        singleLine = true,
                        visualTransformation = if (visible.value) VisualTransformation.None else PasswordVisualTransformation(),
                        trailingIcon = { NoticeAdminTokenVisibilityIcon(visible = visible) },
                        modifier = Modifier.fillMaxWidth()
                    )
                    // This empties the local input only. The stored token is unchanged until the
                    // user confirms.
                    TextButton(onClick = { tokenInput.value = "" }) {
                        NoticeAdminClearTokenButtonLabel()
                    }
                }
            },
            confirmButton = {
                NoticeAdminTokenConfirmButton(
                    model = viewModel,
                    scope = scope,
                    tokenInput = tokenInput,
                    showTokenDialog = showTokenDialog,
                    snackbarHostState = snackbarHostState
                )
            },
            dismissButton = {
                TextButton(onClick = { showTokenDialog.value = false }) {
                    NoticeAdminTokenCancelButtonLabel()
                }
            }
        )
    }

    // ===== 清空远程公告确认弹窗 =====
    if (showClearConfirmDialog.value) {
        // In the confirm handler, the dialog is hidden before clearOnlineNotices starts. The
        // success and error messages are then shown through the snackbar rather than inside the
        // dialog.
        AlertDialog(
            onDismissRequest = { showClearConfirmDialog.value = false },
            icon = { NoticeAdminClearIcon() },
            title = { NoticeAdminClearDialogTitle() },
            text = { NoticeAdminClearDialogText() },
            confirmButton = {
                Button(
                    onClick = {
                        showClearConfirmDialog.value = false
                        viewModel.clearOnlineNotices(
                            onSuccess = { msg ->
                                scope.launch { snackbarHostState.showSnackbar(msg) }
                            },
                            onError = { err ->
                                scope.launch { snackbarHostState.showSnackbar(err) }
                            }
                        )
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.error
                    )
                ) {
                    NoticeAdminClearConfirmButtonLabel()
                }
            },
            dismissButton = {
                TextButton(onClick = { showClearConfirmDialog.value = false }) {
                    NoticeAdminClearCancelButtonLabel()
                }
            }
        )
    }

    // ===== 公告预览弹窗（点击立即关闭）=====
    if (showPreviewDialog.value) {
        // Blank fields are replaced by placeholder text, so the preview never renders an empty
        // title or body.
        val previewTitle = title.ifBlank { "预览公告标题" }
        val previewContent = content.ifBlank { "预览公告正文内容" }
        // A blank URL becomes null, so the preview notice carries no image.
        val previewImageUrl = imageUrl.ifBlank { null }
        val previewActions = buildList {
            if (actionUrl.isNotBlank()) {
                add(
                    NoticeActionDto(
                        text = actionText.ifBlank { "我知道了" },
                        actionType = if (actionUrl.startsWith("hub://")) "NAVIGATE_PAGE" else "OPEN_URL",
                        actionUrl = actionUrl,
                        isPrimary = true
                    )
                )
                add(
                    NoticeActionDto(
                        text = "关闭",
                        actionType = "DISMISS",
                        actionUrl = "",
                        isPrimary = false
                    )
                )
            } else {
                add(
                    NoticeActionDto(
                        text = actionText.ifBlank { "我知道了" },
                        actionType = "DISMISS",
                        actionUrl = "",
                        isPrimary = true
                    )
                )
            }
        }
        // The id is fixed, and only type, title, content, image, frequency and actions are copied.
        // Priority and the version-code bounds are not part of the preview.
        val previewNotice = NoticeDto(
            id = "preview_local",
            type = type,
            title = previewTitle,
            content = previewContent,
            imageUrl = previewImageUrl,
            frequency = frequency,
            actions = previewActions
        )
        // The click callback given here only hides the preview, whichever action button is
        // pressed.
        NoticeDialog(
            notice = previewNotice,
            onActionClick = { showPreviewDialog.value = false },
            onDismissRequest = { showPreviewDialog.value = false }
        )
    }
}

// 小标签：名称 · 值
@Composable
internal fun NoticeTag(label: String, value: String) {
    // The background is semi-transparent and the border is a faint outline, so the tag reads as a
    // light pill over any container.
    Surface(
        shape = RoundedCornerShape(6.dp),
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.85f),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 7.dp, vertical = 3.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text(
                text = label,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // The middle dot uses the outline color so it sits visually between the muted label
            // and the emphasized value.
            Text(
                text = "·",
                fontSize = 11.sp,
                color = MaterialTheme.colorScheme.outline
            )
            // The value gets a heavier weight and the stronger onSurface color, so it stands out
            // from the label at the same 11sp size.
            Text(
                text = value,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onSurface
            )
        }
    }
}
