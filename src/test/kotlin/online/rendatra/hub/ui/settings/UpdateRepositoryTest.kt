package online.rendatra.hub.ui.settings

import android.os.Environment
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import online.rendatra.hub.core.network.NetworkModule
import online.rendatra.hub.data.repository.UpdateRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Faults of the update download: a wrong SHA-256 is refused and leaves no file behind. */
@RunWith(RobolectricTestRunner::class)
class UpdateRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val repository = UpdateRepository(context, OkHttpClient(), NetworkModule.provideJson())

    @Test
    fun wrongSha256IsRefused() = runBlocking {
        val info = repository.checkForUpdate().getOrThrow()
        assertEquals(false, info.isFromFallback)
        val result = repository.downloadApk(info.downloadUrl, "0".repeat(64)) { _, _, _ -> }
        assertTrue(result.exceptionOrNull() is SecurityException)
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!
        assertTrue(dir.listFiles().orEmpty().none { it.name.endsWith(".apk") || it.name.endsWith(".part") })
    }
}
