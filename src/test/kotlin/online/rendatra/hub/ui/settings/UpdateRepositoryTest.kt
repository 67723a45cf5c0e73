/*
 * Exercises UpdateRepository directly with a plain OkHttpClient. One test gives downloadApk a
 * checksum that does not match and expects a SecurityException with no .apk or .part file left in
 * Downloads. The other marks the primary update host down, so checkForUpdate falls back to the
 * backup address, which must be an https link.
 */
package online.rendatra.hub.ui.settings

import android.os.Environment
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import online.rendatra.hub.core.network.NetworkModule
import online.rendatra.hub.data.repository.UpdateRepository
import online.rendatra.hub.standIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Faults of the update check and download: the backup address over https, a wrong SHA-256 refused. */
@RunWith(RobolectricTestRunner::class)
class UpdateRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val repository = UpdateRepository(context, OkHttpClient(), NetworkModule.provideJson())

    @Test
    fun wrongSha256IsRefused() = runBlocking {
        val info = repository.checkForUpdate().getOrThrow()
        assertEquals(false, info.isFromFallback)
        val result = repository.downloadApk(info.downloadUrl, "0".repeat(64)) { _, _, _ -> }
        // A checksum mismatch comes back as a failed Result holding SecurityException, not as a
        // thrown exception.
        assertTrue(result.exceptionOrNull() is SecurityException)
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!
        // Neither the finished file nor a partial download may remain after the refusal.
        assertTrue(dir.listFiles().orEmpty().none { it.name.endsWith(".apk") || it.name.endsWith(".part") })
    }

    @Test
    fun backupAddressIsAskedOverHttps() = runBlocking {
        standIn("/down?hosts=updates.example")
        try {
            val info = repository.checkForUpdate().getOrThrow()
            assertEquals("https://203.0.113.10/app/PersonalHub-1.4.63.apk", info.downloadUrl)
            assertTrue(repository.downloadApk(info.downloadUrl, info.sha256) { _, _, _ -> }.isSuccess)
        } finally {
            // Done in finally so later tests see the primary host up even if an assertion fails.
            standIn("/down?hosts=")
        }
    }
}
