/*
 * Renders the body of an update prompt for one AppUpdateInfo: which download channel it uses, its
 * changelog, and the state of its download. Progress, status text and the downloaded file come in
 * as Compose State objects owned by the caller. Reading their values here makes the section
 * recompose whenever the caller changes them. The status area takes at most one of three branches:
 * active download, finished file, or a standalone message.
 */
package online.rendatra.hub.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import online.rendatra.hub.data.model.AppUpdateInfo

/**
 * Only currentUpdate is a plain value, so showing a different update needs a new instance, while
 * the four State parameters are observed live.
 */
class UpdateSection(
    private val currentUpdate: AppUpdateInfo,
    private val downloadProgress: androidx.compose.runtime.State<Int>,
    private val isDownloading: androidx.compose.runtime.State<Boolean>,
    private val downloadProgressText: androidx.compose.runtime.State<String>,
    private val downloadedApkFile: androidx.compose.runtime.State<java.io.File?>
) {
    @Composable
    operator fun invoke() {
        // The 420 dp height cap together with verticalScroll keeps a long changelog from
        // stretching the dialog; taller content scrolls inside the column instead.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 420.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // 显示当前下载通道状态
            Text(
                text = if (currentUpdate.isFromFallback) {
                    "下载通道: GitHub Releases (备用通道)"
                } else {
                    "下载通道: 官方网站直连 (主通道)"
                },
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.primary
            )

            // A changelog that is empty or only whitespace skips both the heading and the text.
            if (currentUpdate.changelog.isNotBlank()) {
                Text(
                    text = "更新说明：\n\n${currentUpdate.changelog}",
                    style = MaterialTheme.typography.bodyMedium
                )
            }

            // Downloading takes priority: while it is true, neither a finished file nor a leftover
            // message from the later branches is shown.
            if (isDownloading.value) {
                Spacer(Modifier.height(4.dp))
                // 如果进度未知 (小于 0), 显示不确定进度的 LinearProgressIndicator
                if (downloadProgress.value < 0) {
                    LinearProgressIndicator(
                        modifier = Modifier.fillMaxWidth()
                    )
                } else {
                    // Progress is read as a percentage and clamped, so 45 gives 0.45 and 150 gives
                    // 1.0. Reading it inside the lambda lets the indicator pick up new values when
                    // it draws.
                    LinearProgressIndicator(
                        progress = { (downloadProgress.value / 100f).coerceIn(0f, 1f) },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                // This text is shown even when it is blank, unlike the two later branches, which
                // check isNotBlank first.
                Text(
                    text = downloadProgressText.value,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary
                )
            } else if (downloadedApkFile.value != null) {
                // Reached only when no download is running and a file exists; any non-blank status
                // text is then added below in the error-tinted box.
                Text(
                    text = "安装包已下载完成，请点击下方「立即安装」继续更新。",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary
                )
                if (downloadProgressText.value.isNotBlank()) {
                    Spacer(Modifier.height(6.dp))
                    Surface(
                        color = MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.7f),
                        shape = MaterialTheme.shapes.small
                    ) {
                        Text(
                            text = downloadProgressText.value,
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onErrorContainer
                        )
                    }
                }
            } else if (downloadProgressText.value.isNotBlank()) {
                // With no download and no file, a non-blank message appears alone in the same
                // tinted box; if the message is blank, nothing follows the changelog.
                Spacer(Modifier.height(6.dp))
                Surface(
                    color = MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.7f),
                    shape = MaterialTheme.shapes.small
                ) {
                    Text(
                        text = downloadProgressText.value,
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onErrorContainer
                    )
                }
            }
        }
    }
}
