/*
 * Robolectric tests for NoticeRepository and NoticeManager against notices published with
 * NoticeStandIn. Each test builds the manager on a DataStore file in a temporary folder, so
 * recorded shows and dismissals start empty. The first test takes the primary host down and
 * expects the notice from the fallback path, with the higher-priority notice excluded by its
 * minimum version. The second checks the frequency rules.
 */
package online.rendatra.hub.data.repository

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import online.rendatra.hub.core.datastore.NoticeManager
import online.rendatra.hub.standIn
import online.rendatra.hub.ui.notice.NoticeStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** S2 faults: the fixed-IP fallback, the version filter and the frequency rules of NoticeManager. */
@RunWith(RobolectricTestRunner::class)
class NoticeRepositoryFaultsTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private lateinit var manager: NoticeManager
    private lateinit var repo: NoticeRepository

    @Before
    fun setUp() {
        standIn("/reset")
        manager = NoticeManager.createForTest(PreferenceDataStoreFactory.create { tmp.newFile("n.preferences_pb") })
        repo = NoticeRepository(OkHttpClient(), Json { ignoreUnknownKeys = true }, manager)
    }

    @After
    fun up() {
        // Clears the down-host list so the next test starts with every host reachable.
        standIn("/down?hosts=")
    }

    @Test
    fun primaryDownFallsBackToFixedIpAndVersionFilterApplies() = runBlocking {
        NoticeStandIn.publish("新版本专享", "DIALOG", "ALWAYS", "", priority = 300, minVersionCode = 97)
        NoticeStandIn.publish("备用源公告", "DIALOG", "ALWAYS", "")
        standIn("/down?hosts=notice-hub.example")
        // The priority-300 notice needs minVersionCode 97, so getting the other title shows the
        // version filter removed it.
        assertEquals("备用源公告", repo.fetchActiveNotice()?.title)
    }

    @Test
    fun frequencyRulesHideWhatWasShownOrDismissed() = runBlocking {
        NoticeStandIn.publish("每日一次", "BANNER", "ONCE_PER_DAY", "")
        val notice = repo.fetchActiveNotice()!!
        manager.recordNoticeShown(notice.id, 96)
        // Once recorded as shown, the ONCE_PER_DAY notice is no longer returned.
        assertNull(repo.fetchActiveNotice())

        assertTrue(manager.shouldShowNotice("v", "ONCE_PER_VERSION", 96))
        manager.recordNoticeShown("v", 96)
        assertFalse(manager.shouldShowNotice("v", "ONCE_PER_VERSION", 96))
        // Shown at 96, a ONCE_PER_VERSION notice stays hidden at 96 but shows at 97, until a
        // permanent dismiss hides it at 97 as well; an empty id is refused even with ALWAYS.
        assertTrue(manager.shouldShowNotice("v", "ONCE_PER_VERSION", 97))
        manager.recordNoticeInteraction("v", 96, isPermanentDismiss = true)
        assertFalse(manager.shouldShowNotice("v", "ONCE_PER_VERSION", 97))
        assertFalse(manager.shouldShowNotice("", "ALWAYS", 96))
    }
}
