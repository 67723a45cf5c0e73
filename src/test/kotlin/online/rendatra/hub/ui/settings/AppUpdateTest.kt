package online.rendatra.hub.ui.settings

import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import online.rendatra.hub.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** O7: check update finds 1.4.63 on the stand-in, the download passes its SHA-256 check and goes to the installer. */
@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun checkDownloadAndInstallNewerVersion() {
        // Makes canRequestPackageInstalls report true for this app before the install step.
        shadowOf(compose.activity.packageManager).setCanRequestPackageInstalls(true)
        compose.onNodeWithText("设置").performClick()
        compose.onNodeWithText("检查新版本").performScrollTo().performClick()
        compose.waitUntil(15_000) { compose.onAllNodes(androidx.compose.ui.test.hasText("发现新版本 v1.4.63")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("【v1.4.63】", substring = true).assertExists()

        compose.onNodeWithText("下载 Hub").performClick()
        // Waits for the download, including its checksum verification, to finish.
        compose.waitUntil(30_000) { compose.onAllNodes(androidx.compose.ui.test.hasText("安装 Hub")).fetchSemanticsNodes().isNotEmpty() }
        // Pops the most recent intent started from the application.
        val started: Intent = shadowOf(compose.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("application/vnd.android.package-archive", started.type)
        // The APK is exposed through a content URI from the FileProvider, not as a raw file path.
        assertEquals("content://online.rendatra.hub.fileprovider/downloads/PersonalHub-1.4.63.apk", started.dataString)
    }
}
