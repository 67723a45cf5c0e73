/*
 * Tab 3 of the pager: the top bar with links to notice admin and search, the read-only service
 * config card, the connectivity test, the background/strong-reminder permissions card, links to
 * ops, the Halo console and feedback, and the app update (check, changelog dialog, download, install).
 */
package online.rendatra.hub.ui.settings

import android.app.NotificationManager
import android.content.Context
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import online.rendatra.hub.BuildConfig
import online.rendatra.hub.core.notification.TodoNotificationHelper
import online.rendatra.hub.core.util.AutoStartHelper
import online.rendatra.hub.ui.navigation.Screen
import online.rendatra.hub.ui.todo.canScheduleExactAlarms
import online.rendatra.hub.ui.todo.isIgnoringBatteryOptimizations

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    onNoticeClick: () -> Unit,
    onSearchClick: () -> Unit,
    onNavigate: (dest: String) -> Unit,
    onConsoleClick: () -> Unit,
    onFeedbackClick: () -> Unit,
    viewModel: SettingsViewModel = hiltViewModel(),
) {
    val context = LocalContext.current
    val connectivity = viewModel.connectivityStatus.collectAsState()
    val isCheckingUpdate = viewModel.isCheckingUpdate.collectAsState()
    val updateInfo = viewModel.updateInfo.collectAsState()
    val isLatestVersion = viewModel.isLatestVersion.collectAsState()
    val isDownloading = viewModel.isDownloading.collectAsState()
    val downloadProgress = viewModel.downloadProgress.collectAsState()
    val downloadProgressText = viewModel.downloadProgressText.collectAsState()
    val downloadedApkFile = viewModel.downloadedApkFile.collectAsState()
    val errorMessage = viewModel.errorMessage.collectAsState()

    // The seven permission flags of the permissions card, read again each time the screen resumes
    // (the user comes back from a system settings screen).
    val notificationEnabled = remember { mutableStateOf(false) }
    val batteryOptimizedIgnored = remember { mutableStateOf(false) }
    val overlayAllowed = remember { mutableStateOf(false) }
    val autoStartGranted = remember { mutableStateOf(false) }
    val exactAlarmAllowed = remember { mutableStateOf(false) }
    val dndAllowed = remember { mutableStateOf(false) }
    val urgentChannelBypassesDnd = remember { mutableStateOf(false) }
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        fun refresh(ctx: Context) {
            notificationEnabled.value = NotificationManagerCompat.from(ctx).areNotificationsEnabled()
            batteryOptimizedIgnored.value = isIgnoringBatteryOptimizations(ctx)
            overlayAllowed.value = Settings.canDrawOverlays(ctx)
            autoStartGranted.value = AutoStartHelper.isAutoStartConfigured(ctx)
            exactAlarmAllowed.value = canScheduleExactAlarms(ctx)
            dndAllowed.value = AutoStartHelper.isNotificationPolicyAccessGranted(ctx)
            urgentChannelBypassesDnd.value = ctx.getSystemService(NotificationManager::class.java)
                ?.getNotificationChannel(TodoNotificationHelper.CHANNEL_ID_URGENT_ALERTS_DND)?.canBypassDnd() == true
        }
        refresh(context)
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) refresh(context) }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    val topBarActions = remember(onNoticeClick, onSearchClick) { TopAppBarActions(onNoticeClick, onSearchClick) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("系统设置") },
                actions = { with(topBarActions) { invoke() } }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Card(modifier = Modifier.fillMaxWidth()) {
                ServiceConfigCardContent(
                    blogBaseUrl = viewModel.blogBaseUrl.collectAsState(),
                    todoBaseUrl = viewModel.todoBaseUrl.collectAsState(),
                    memosBaseUrl = viewModel.memosBaseUrl.collectAsState(),
                    aiBaseUrl = viewModel.aiBaseUrl.collectAsState(),
                    deepSeekModel = viewModel.deepSeekModel.collectAsState()
                )
            }

            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("服务连通性检测", style = MaterialTheme.typography.titleMedium)
                    val status = connectivity.value
                    ConnectivityRow("Halo 博客", status.halo)
                    ConnectivityRow("Vikunja 待办", status.vikunja)
                    ConnectivityRow("Memos 日记", status.memos)
                    ConnectivityRow("AI 助手", status.ai)
                    Button(onClick = { viewModel.testConnectivity() }, enabled = !status.isChecking) {
                        Text(if (status.isChecking) "检测中..." else "测试连通性")
                    }
                }
            }

            Card(modifier = Modifier.fillMaxWidth()) {
                SettingsCardContent(
                    context = context,
                    notificationEnabled = notificationEnabled,
                    batteryOptimizedIgnored = batteryOptimizedIgnored,
                    overlayAllowed = overlayAllowed,
                    autoStartGranted = autoStartGranted,
                    exactAlarmAllowed = exactAlarmAllowed,
                    dndAllowed = dndAllowed,
                    urgentChannelBypassesDnd = urgentChannelBypassesDnd
                )
            }

            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("更多", style = MaterialTheme.typography.titleMedium)
                    OutlinedButton(onClick = { onNavigate(Screen.OpsDashboard.route) }, modifier = Modifier.fillMaxWidth()) {
                        Text("运维监控面板")
                    }
                    OutlinedButton(onClick = onConsoleClick, modifier = Modifier.fillMaxWidth()) {
                        Text("Halo 博客控制台")
                    }
                    OutlinedButton(onClick = onFeedbackClick, modifier = Modifier.fillMaxWidth()) {
                        Text("意见反馈")
                    }
                }
            }

            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("应用更新", style = MaterialTheme.typography.titleMedium)
                    Text(
                        "当前版本 v${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})",
                        style = MaterialTheme.typography.bodySmall
                    )
                    val buttonContent = remember { CheckUpdateButtonContent(isCheckingUpdate) }
                    Button(onClick = { viewModel.checkUpdate() }, enabled = !isCheckingUpdate.value) {
                        with(buttonContent) { invoke() }
                    }
                }
            }
        }
    }

    if (isLatestVersion.value) {
        AlertDialog(
            onDismissRequest = { viewModel.dismissLatestVersionNotice() },
            title = { Text("已是最新版本") },
            text = { Text("当前 v${BuildConfig.VERSION_NAME} 已是最新版本。") },
            confirmButton = { TextButton(onClick = { viewModel.dismissLatestVersionNotice() }) { Text("好的") } }
        )
    }

    updateInfo.value?.let { info ->
        AlertDialog(
            onDismissRequest = { if (!isDownloading.value) viewModel.dismissUpdateDialog() },
            title = { Text("发现新版本 v${info.versionName}") },
            text = {
                UpdateSection(info, downloadProgress, isDownloading, downloadProgressText, downloadedApkFile)()
            },
            confirmButton = {
                SettingsScreenActionButton(viewModel, context, downloadedApkFile, isDownloading)
            },
            dismissButton = {
                if (isDownloading.value) {
                    TextButton(onClick = { viewModel.cancelDownload() }) { Text("取消下载") }
                } else {
                    TextButton(onClick = { viewModel.dismissUpdateDialog() }) { Text("稍后再说") }
                }
            }
        )
    }

    errorMessage.value?.let { message ->
        AlertDialog(
            onDismissRequest = { viewModel.dismissError() },
            title = { Text("出错了") },
            text = { Text(message) },
            confirmButton = { TextButton(onClick = { viewModel.dismissError() }) { Text("知道了") } }
        )
    }
}

/** One service of the connectivity test: name, then its state (not checked / checking / ok / failed). */
@Composable
private fun ConnectivityRow(name: String, result: ServicePingResult) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(name, style = MaterialTheme.typography.bodyMedium)
        Text(
            text = when {
                result.isChecking -> "检测中..."
                result.isSuccess == true -> "✅ ${result.message}"
                result.isSuccess == false -> "❌ ${result.message}"
                else -> result.message.ifBlank { "未检测" }
            },
            style = MaterialTheme.typography.bodySmall,
            color = when (result.isSuccess) {
                true -> Color(0xFF16A34A)
                false -> MaterialTheme.colorScheme.error
                null -> MaterialTheme.colorScheme.onSurfaceVariant
            }
        )
    }
}
