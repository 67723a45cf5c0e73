/*
 * Picks one of three settings-screen buttons from two observed states, and passes clicks to the
 * view model to either install the downloaded file or start a download.
 */
package online.rendatra.hub.ui.settings

import android.content.Context
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import java.io.File

@Composable
fun SettingsScreenActionButton(
    viewModel: SettingsViewModel,
    context: Context,
    downloadedApkFile: State<File?>,
    isDownloading: State<Boolean>
) {
    // The file is checked first, so an existing file shows the install button even if the
    // downloading flag is still true.
    if (downloadedApkFile.value != null) {
        Button(onClick = { viewModel.installDownloadedApk(context) }) {
            Text("安装 Hub")
        }
    } else if (isDownloading.value) {
        Button(onClick = {}, enabled = false) {
            Text("下载中...")
        }
    } else {
        Button(onClick = { viewModel.startDownload(context) }) {
            Text("下载 Hub")
        }
    }
}
