/*
 * The Memos tab (pager page 1): top bar with the account button, session banner, the diary list
 * (MemosScreenBody), the write FAB, and the dialogs the list's hoisted states drive (sign in/up,
 * editor, edit, delete, convert to todo) plus the full-screen image viewer.
 */
package online.rendatra.hub.ui.memos

import android.Manifest
import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PlaylistAdd
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.hilt.navigation.compose.hiltViewModel
import coil3.compose.AsyncImage
import java.io.File
import online.rendatra.hub.data.model.MemoDto
import online.rendatra.hub.data.repository.WeatherRepository
import online.rendatra.hub.ui.blog.FullScreenImageViewer

/**
 * Pairs of the visibility value stored on a memo and its chip label. List order is the chip order
 * in VisibilityChips.
 */
private val VISIBILITIES = listOf("PRIVATE" to "私密", "PROTECTED" to "登录可见", "PUBLIC" to "公开")

/**
 * Owns all dialog and viewer state for the tab and passes it down as State objects. A list item
 * only sets a value, such as memoToDelete, and the matching dialog below opens on the next
 * composition. Clearing the value closes the dialog.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MemosScreen(viewModel: MemosViewModel = hiltViewModel()) {
    val uiState = viewModel.uiState.collectAsState()
    val listState = rememberLazyListState()
    val showAuthDialog = remember { mutableStateOf(false) }
    val showEditor = remember { mutableStateOf(false) }
    // 88dp of bottom padding handed to the list, so the last memo can scroll clear of the floating
    // write button.
    val fabBottomPadding = remember { mutableStateOf(88.dp) }
    // Holds the name of the memo awaiting delete confirmation; null means no dialog.
    val memoToDelete = remember { mutableStateOf<String?>(null) }
    val memoToConvert = remember { mutableStateOf<MemoDto?>(null) }
    val memoToEdit = remember { mutableStateOf<MemoDto?>(null) }
    // A non-null URL opens the full-screen viewer. The list and index beside it are set together
    // by an image click.
    val activeViewerImage = remember { mutableStateOf<String?>(null) }
    val activeViewerImages = remember { mutableStateOf<List<String>>(emptyList()) }
    val activeViewerIndex = remember { mutableIntStateOf(0) }
    val snackbarHostState = remember { SnackbarHostState() }
    // Asks for fine and coarse location together. A grant of either one is enough to report the
    // permission to the view model, and denial of both does nothing.
    val locationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { granted -> if (granted.values.any { it }) viewModel.onLocationPermissionGranted() }

    val error = uiState.value.errorMessage
    // Keyed on the message: it shows the snackbar, waits until it is dismissed, then clears the
    // error so the same text can be shown again later. If a new message arrives first, the effect
    // restarts and the old run is cancelled before clearError.
    LaunchedEffect(error) {
        if (error != null) {
            snackbarHostState.showSnackbar(error)
            viewModel.clearError()
        }
    }

    Scaffold(
        topBar = {
            Column {
                TopAppBar(
                    title = { Text("日记") },
                    actions = {
                        IconButton(onClick = { showAuthDialog.value = true }) {
                            Icon(Icons.Default.AccountCircle, contentDescription = "账号")
                        }
                    }
                )
                // The session banner sits inside the top bar column, so it stays pinned above the
                // list. Re-login opens the account dialog, and ignore calls dismissSessionExpired.
                if (uiState.value.isSessionExpired) {
                    Card(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
                        Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text("登录会话已过期，请重新登录", Modifier.weight(1f))
                            TextButton(onClick = { showAuthDialog.value = true }) { Text("重新登录") }
                            TextButton(onClick = { viewModel.dismissSessionExpired() }) { Text("忽略") }
                        }
                    }
                }
                // The upload progress line appears under the bar only while the view model
                // provides text.
                uiState.value.uploadProgressText?.let { Text(it, Modifier.padding(horizontal = 16.dp)) }
            }
        },
        floatingActionButton = {
            FloatingActionButton(onClick = { showEditor.value = true }) {
                Icon(Icons.Default.Add, contentDescription = "写日记")
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { innerPadding ->
        MemosScreenBody(
            innerPadding = innerPadding,
            viewModel = viewModel,
            uiState = uiState,
            locationPermissionLauncher = locationPermissionLauncher,
            listState = listState,
            showAuthDialog = showAuthDialog,
            fabBottomPadding = fabBottomPadding,
            memoToDelete = memoToDelete,
            memoToConvert = memoToConvert,
            memoToEdit = memoToEdit,
            activeViewerImage = activeViewerImage,
            activeViewerImages = activeViewerImages,
            activeViewerIndex = activeViewerIndex
        )
    }

    // The dialogs are composed after the Scaffold. Each is shown purely from its hoisted state,
    // and its dismiss lambda resets that state.
    if (showAuthDialog.value) AuthDialog(viewModel, uiState.value) { showAuthDialog.value = false }
    if (showEditor.value) DiaryEditorDialog(viewModel, uiState.value) { showEditor.value = false }
    memoToEdit.value?.let { memo -> EditMemoDialog(viewModel, memo) { memoToEdit.value = null } }
    // Confirm deletes by memo name and clears the state in the same click, so the dialog closes
    // right after deleteMemo is called.
    memoToDelete.value?.let { name ->
        AlertDialog(
            onDismissRequest = { memoToDelete.value = null },
            title = { Text("删除日记") },
            text = { Text("确定删除这条日记吗？") },
            confirmButton = {
                TextButton(onClick = { viewModel.deleteMemo(name); memoToDelete.value = null }) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = { memoToDelete.value = null }) { Text("取消") } }
        )
    }
    memoToConvert.value?.let { memo -> ConvertToTodoDialog(viewModel, memo) { memoToConvert.value = null } }
    // Dismiss clears only the URL. The list and index stay as they are until the next image click
    // overwrites them.
    activeViewerImage.value?.let { url ->
        FullScreenImageViewer(
            initialImageUrl = url,
            imageList = activeViewerImages.value,
            initialIndex = activeViewerIndex.intValue,
            onDismiss = { activeViewerImage.value = null }
        )
    }
}

/**
 * Builds the memo list: fixed header items come first, then one item per memo. The headers are the
 * weather row, a login prompt when signed out, and a tag row when tags exist. It reads
 * uiState.value once per composition, so all items in a pass see the same snapshot.
 */
@Composable
internal fun MemosScreenLazyContent(
    viewModel: MemosViewModel,
    uiState: State<MemosUiState>,
    locationPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    listState: LazyListState,
    showAuthDialog: MutableState<Boolean>,
    fabBottomPadding: State<Dp>,
    memoToDelete: MutableState<String?>,
    memoToConvert: MutableState<MemoDto?>,
    memoToEdit: MutableState<MemoDto?>,
    activeViewerImage: MutableState<String?>,
    activeViewerImages: MutableState<List<String>>,
    activeViewerIndex: MutableIntState
) {
    val state = uiState.value
    // The per-memo content and the tag chip builders receive the hoisted states, so a card's
    // buttons can open the screen-level dialogs and the viewer.
    val itemContent = MemosItemContent(
        state.memos, viewModel, memoToDelete, memoToConvert, uiState, memoToEdit,
        activeViewerImage, activeViewerImages, activeViewerIndex
    )
    val tagChip = TagChipItem(state.allTags, viewModel, uiState)
    // The bottom content padding comes from fabBottomPadding, so the last card is not covered by
    // the button.
    LazyColumn(
        state = listState,
        contentPadding = PaddingValues(start = 12.dp, end = 12.dp, top = 8.dp, bottom = fabBottomPadding.value),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Header keys are fixed strings. Lazy list keys must be unique, so no memo name may equal
        // "weather", "login" or "tags".
        item(key = "weather") {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("📅 ${state.todayDate} · ${state.currentWeather}", Modifier.weight(1f))
                // With permission, the weather is refreshed directly. Without it, the permission
                // prompt opens, and the launcher result calls onLocationPermissionGranted instead.
                IconButton(onClick = {
                    if (state.hasLocationPermission) viewModel.refreshWeather()
                    else locationPermissionLauncher.launch(
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                    )
                }) { WeatherRefreshContent(state.isFetchingWeather) }
            }
        }
        if (!state.isCloudLoggedIn) {
            item(key = "login") {
                TextButton(onClick = { showAuthDialog.value = true }) { Text("本地私密模式 · 登录云端同步") }
            }
        }
        if (state.allTags.isNotEmpty()) {
            item(key = "tags") {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Each tag string is its chip's key, so the tag list must hold no duplicates.
                    items(state.allTags.size, key = { state.allTags[it] }) { index -> tagChip(this, index) }
                }
            }
        }
        // Memos are keyed by name, so a duplicate name in state.memos would break the unique-key
        // rule of the lazy list.
        items(state.memos.size, key = { state.memos[it].name }) { index -> itemContent(this, index) }
    }
}

/** A memo is a feedback memo when it carries the feedback tag. */
internal fun isFeedbackMemo(memo: MemoDto): Boolean =
    memo.tags.any { it.equals("feedback", ignoreCase = true) || it == "反馈" }

/**
 * Compact one-line card showing the first non-blank line of the memo text, or an empty string when
 * every line is blank.
 */
@Composable
internal fun FeedbackMicroCard(
    memo: MemoDto,
    onDeleteClick: () -> Unit,
    onConvertClick: () -> Unit,
    onTransitionStarting: () -> Unit
) {
    Card(Modifier.fillMaxWidth()) {
        Row(Modifier.padding(horizontal = 12.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                memo.displayContent.lineSequence().firstOrNull { it.isNotBlank() }.orEmpty(),
                Modifier.weight(1f),
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1
            )
            // Convert calls onTransitionStarting before onConvertClick, while delete skips it.
            IconButton(onClick = { onTransitionStarting(); onConvertClick() }) {
                Icon(Icons.Default.PlaylistAdd, contentDescription = "转待办", modifier = Modifier.size(18.dp))
            }
            IconButton(onClick = onDeleteClick) {
                Icon(Icons.Default.Delete, contentDescription = "删除", modifier = Modifier.size(18.dp))
            }
        }
    }
}

/** Image URL of an attachment: its external link, else the Memos file route. */
private fun attachmentUrl(memosBaseUrl: String, name: String?, filename: String?, externalLink: String?): String =
    externalLink?.takeIf { it.isNotBlank() } ?: "${memosBaseUrl.trimEnd('/')}/file/$name/$filename"

/**
 * Full memo card: an author and date header with an action menu, the memo text, and a scrolling
 * strip of image thumbnails.
 */
@Composable
internal fun DiaryMemoCard(
    memo: MemoDto,
    memosBaseUrl: String,
    currentUserId: String?,
    currentUsername: String?,
    currentUserRole: String,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onConvertToTodo: () -> Unit,
    onTransitionStarting: () -> Unit,
    onImageClick: (String, List<String>, Int) -> Unit
) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val showMenu = remember { mutableStateOf(false) }
    // Local drafts have no creator and are always the user's own.
    val isOwner = memo.creator.isNullOrBlank() || memo.creator == currentUserId ||
        (!currentUsername.isNullOrBlank() && memo.creatorName.equals(currentUsername, ignoreCase = true))
    // An attachment counts as an image when its type starts with "image" or is null, so
    // "image/png" and a null type are kept while "video/mp4" is dropped. Its URL is the external
    // link when one is set. Otherwise it is the base URL, with trailing slashes removed, plus
    // /file/name/filename.
    val images = memo.attachments.filter { it.type?.startsWith("image") != false }
        .map { attachmentUrl(memosBaseUrl, it.name, it.filename, it.externalLink) }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Null parts are dropped before joining, so a memo with neither a creator name nor
                // a create time shows an empty label. The time is cut to its first ten characters.
                Text(
                    listOfNotNull(memo.creatorName, memo.createTime?.take(10)).joinToString(" · "),
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.labelSmall
                )
                IconButton(onClick = { showMenu.value = true }) { Icon(Icons.Default.MoreVert, contentDescription = "更多") }
                DropdownMenu(expanded = showMenu.value, onDismissRequest = { showMenu.value = false }) {
                    // Only the owner may edit. Deleting is open to the owner or to any user whose
                    // role equals ADMIN in any letter case. Copy puts displayContent on the
                    // clipboard and shows a short toast.
                    with(
                        CardActionMenuContent(
                            onShowMenuChange = { showMenu.value = it },
                            onConvertToTodo = { onTransitionStarting(); onConvertToTodo() },
                            onCopy = {
                                clipboard.setText(AnnotatedString(memo.displayContent))
                                Toast.makeText(context, "已复制", Toast.LENGTH_SHORT).show()
                            },
                            canEdit = isOwner,
                            onEdit = onEdit,
                            canDelete = isOwner || currentUserRole.equals("ADMIN", ignoreCase = true),
                            onDelete = onDelete,
                        )
                    ) { Content() }
                }
            }
            Text(memo.displayContent)
            if (images.isNotEmpty()) {
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Each thumbnail click passes its URL, the whole image list and its index,
                    // which MemosScreen stores to open the viewer at that position.
                    images.forEachIndexed { index, url ->
                        AsyncImage(
                            model = url,
                            contentDescription = "图片${index + 1}",
                            modifier = Modifier.size(96.dp).clickable { onImageClick(url, images, index) }
                        )
                    }
                }
            }
        }
    }
}

/**
 * The field values, the register toggle and the error live only while the dialog is in
 * composition, so closing and reopening starts empty.
 */
@Composable
private fun AuthDialog(viewModel: MemosViewModel, state: MemosUiState, onDismiss: () -> Unit) {
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val isRegister = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // When already signed in, the dialog only shows the account and offers logout with onDismiss.
    // The return skips the sign-in form below.
    if (state.isCloudLoggedIn) {
        AlertDialog(
            onDismissRequest = onDismiss,
            title = { Text("Memos 账号") },
            text = { Text("当前账号: ${state.currentUsername.orEmpty()}") },
            confirmButton = { TextButton(onClick = { viewModel.logout(onDismiss) }) { Text("退出登录") } },
            dismissButton = { TextButton(onClick = onDismiss) { Text("关闭") } }
        )
        return
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (isRegister.value) "注册 Memos 账号" else "登录 Memos") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(username.value, { username.value = it }, label = { Text("用户名") }, singleLine = true)
                OutlinedTextField(
                    password.value, { password.value = it }, label = { Text("密码") }, singleLine = true,
                    visualTransformation = PasswordVisualTransformation()
                )
                // The error is cleared at each confirm press and set by the view model's onError
                // callback. Confirm is enabled only for a non-blank username and a non-empty
                // password, so a password of spaces passes, and only while nothing is loading.
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                // Flips between sign-in and sign-up, which share the same fields and confirm
                // button.
                TextButton(onClick = { isRegister.value = !isRegister.value }) {
                    Text(if (isRegister.value) "已有账号？去登录" else "没有账号？去注册")
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = username.value.isNotBlank() && password.value.isNotEmpty() && !state.isLoading,
                onClick = {
                    error.value = null
                    val onError: (String) -> Unit = { error.value = it }
                    if (isRegister.value) viewModel.register(username.value, password.value, onDismiss, onError)
                    else viewModel.login(username.value, password.value, onDismiss, onError)
                }
            ) { Text(if (isRegister.value) "注册" else "登录") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
    )
}

/**
 * Single-choice chip row: the chip whose value equals the current string is selected, and a tap
 * writes that value back.
 */
@Composable
internal fun VisibilityChips(visibility: MutableState<String>) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        VISIBILITIES.forEach { (value, label) ->
            FilterChip(selected = visibility.value == value, onClick = { visibility.value = value }, label = { Text(label) })
        }
    }
}

/**
 * Makes a content URI for a new, not yet written JPEG under cache/camera_photos, named by the
 * current time in milliseconds. getUriForFile throws IllegalArgumentException when the provider
 * registered under "<package>.fileprovider" does not cover that directory.
 */
private fun newCameraPhotoUri(context: Context): Uri {
    val dir = File(context.cacheDir, "camera_photos").apply { mkdirs() }
    val file = File(dir, "camera_${System.currentTimeMillis()}.jpg")
    return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
}

/**
 * Editor for a new diary: text, an optional date and weather header, weather chips, visibility,
 * and photos from the gallery or camera. It publishes through createDiary.
 */
@Composable
private fun DiaryEditorDialog(viewModel: MemosViewModel, state: MemosUiState, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val text = remember { mutableStateOf("") }
    val visibility = remember { mutableStateOf("PRIVATE") }
    val includeHeader = remember { mutableStateOf(true) }
    val pickedWeather = remember { mutableStateOf("") }
    // pickedWeather stays empty until a chip is tapped. The third argument tells
    // resolveDiaryWeatherState whether a manual pick exists alongside the current weather.
    val weather = resolveDiaryWeatherState(pickedWeather.value, state.currentWeather, pickedWeather.value.isNotEmpty())
    val images = remember { mutableStateListOf<Uri>() }
    // The URI is stored before the camera launches, because the TakePicture result reports only
    // success, not which file.
    val pendingCameraUri = remember { mutableStateOf<Uri?>(null) }
    // A cancelled gallery pick returns an empty list, so nothing is added.
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { images.addAll(it) }
    // On success the stored URI joins the selection. The pending URI is cleared whether or not the
    // shot succeeded.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        pendingCameraUri.value?.let { if (ok) images.add(it) }
        pendingCameraUri.value = null
    }
    // Cancel and a tap outside both go through close, while a successful publish calls onDismiss
    // directly.
    val close = {
        // Camera files not kept in the editor are removed when it closes.
        cleanupUnusedCameraPhotos(File(context.cacheDir, "camera_photos"), emptySet())
        onDismiss()
    }
    AlertDialog(
        onDismissRequest = close,
        title = { Text("写日记") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(text.value, { text.value = it }, label = { Text("此刻的想法") }, minLines = 3)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(includeHeader.value, { includeHeader.value = it })
                    Text("📅 ${state.todayDate} · $weather")
                }
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // A chip is selected when the resolved weather text ends with its item. A tap
                    // stores the result of applyManualWeatherSelection and passes it to
                    // selectWeather.
                    WeatherRepository.DEFAULT_WEATHER_LIST.forEach { item ->
                        FilterChip(selected = weather.endsWith(item), onClick = {
                            pickedWeather.value = applyManualWeatherSelection(state.currentWeather, item)
                            viewModel.selectWeather(pickedWeather.value)
                        }, label = { Text(item) })
                    }
                }
                VisibilityChips(visibility)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { gallery.launch("image/*") }) { Text("相册") }
                    OutlinedButton(onClick = {
                        newCameraPhotoUri(context).let { pendingCameraUri.value = it; camera.launch(it) }
                    }) { Text("拍照") }
                }
                // Only the photo count is shown. Publish is enabled when there is non-blank text
                // or at least one photo and no upload is running, and it sends a copy of the photo
                // list.
                if (images.isNotEmpty()) Text("已选 ${images.size} 张照片")
                // Upload progress from the view model is repeated inside the dialog.
                state.uploadProgressText?.let { Text(it) }
            }
        },
        confirmButton = {
            TextButton(
                enabled = (text.value.isNotBlank() || images.isNotEmpty()) && !state.isUploadingImage,
                onClick = {
                    viewModel.createDiary(
                        context, text.value, images.toList(), includeHeader.value,
                        customWeather = weather, visibility = visibility.value, onSuccess = onDismiss
                    )
                }
            ) { Text("发布") }
        },
        dismissButton = { TextButton(onClick = close) { Text("取消") } }
    )
}

/**
 * The remember calls are keyed on memo.name, so opening the dialog for another memo rebuilds the
 * draft instead of keeping the previous memo's edits.
 */
@Composable
private fun EditMemoDialog(viewModel: MemosViewModel, memo: MemoDto, onDismiss: () -> Unit) {
    // getEditDraft returns a pair with the text first and the visibility second. Save stays
    // disabled while the text is blank.
    val draft = remember(memo.name) { viewModel.getEditDraft(memo) }
    val text = remember(memo.name) { mutableStateOf(draft.first) }
    val visibility = remember(memo.name) { mutableStateOf(draft.second) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("编辑日记") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(text.value, { text.value = it }, label = { Text("内容") }, minLines = 3)
                VisibilityChips(visibility)
            }
        },
        confirmButton = {
            TextButton(enabled = text.value.isNotBlank(), onClick = {
                viewModel.updateMemo(memo, text.value, visibility.value, onDismiss)
            }) { Text("保存") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
    )
}

@Composable
private fun ConvertToTodoDialog(viewModel: MemosViewModel, memo: MemoDto, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val draft = remember(memo.name) { viewModel.parseMemoToTaskDraft(memo) }
    val title = remember(memo.name) { mutableStateOf(draft.title) }
    val priority = remember(memo.name) { mutableIntStateOf(draft.priority) }
    val dueDate = remember(memo.name) { mutableStateOf(draft.dueDate.orEmpty()) }
    val description = remember(memo.name) { mutableStateOf(draft.description) }
    val isAiExtracted = remember(memo.name) { mutableStateOf(false) }
    val aiNote = remember(memo.name) { mutableStateOf<String?>(null) }
    val error = remember(memo.name) { mutableStateOf<String?>(null) }
    val isAiAnalyzing = viewModel.isAiAnalyzing.collectAsState()
    // Confirm goes through ConvertToTodoDialogContent. Its callback turns a blank due date into
    // null, then shows a toast and closes on success. On failure it keeps the dialog open and
    // shows the error text.
    val content = ConvertToTodoDialogContent(
        title = title,
        onConfirm = { t, p, d, desc ->
            viewModel.convertMemoToTodo(
                memo, t, p, d.ifBlank { null }, desc,
                onSuccess = { Toast.makeText(context, "已创建待办", Toast.LENGTH_SHORT).show(); onDismiss() },
                onError = { error.value = it }
            )
        },
        priority = priority,
        dueDate = dueDate,
        currentDescription = description,
        isAiAnalyzing = isAiAnalyzing,
    )
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("转为待办") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(title.value, { title.value = it }, label = { Text("标题") }, singleLine = true)
                // Priority is one of 0 through 3, shown as P0 to P3.
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    (0..3).forEach { p ->
                        FilterChip(selected = priority.intValue == p, onClick = { priority.intValue = p }, label = { Text("P$p") })
                    }
                }
                // The due date is free text and is not checked here.
                OutlinedTextField(dueDate.value, { dueDate.value = it }, label = { Text("截止日期 (YYYY-MM-DD)") }, singleLine = true)
                OutlinedTextField(description.value, { description.value = it }, label = { Text("描述") }, maxLines = 5)
                // Disabled while the view model reports an analysis running. The result overwrites
                // all four fields, and the note prefers the AI error message over its reasoning or
                // summary.
                OutlinedButton(enabled = !isAiAnalyzing.value, onClick = {
                    viewModel.analyzeDraftWithAi(memo) { d ->
                        title.value = d.title
                        priority.intValue = d.priority
                        dueDate.value = d.dueDate.orEmpty()
                        description.value = d.description
                        // isAiExtracted drives the button's label through
                        // ConvertToTodoDialogLabel.
                        isAiExtracted.value = d.isAiAnalyzed
                        aiNote.value = d.aiErrorMessage ?: d.aiReasoningOrSummary
                    }
                }) { with(ConvertToTodoDialogLabel(isAiExtracted)) { Label() } }
                aiNote.value?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = { content.Content() },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
    )
}
