package online.rendatra.hub.core.datastore

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TokenManagerTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Test
    fun savedMemosUserSurvivesANewInstance() = runBlocking {
        TokenManager(context).saveMemosUser("alice", "Bearer tok-1", "users/7", "ADMIN")

        val reloaded = TokenManager(context)
        assertEquals("tok-1", reloaded.getMemosToken())
        assertEquals("alice", reloaded.getMemosUsername())
        assertEquals("users/7", reloaded.getCachedMemosUserId())
        assertEquals("ADMIN", reloaded.cachedMemosUserRole)
        assertEquals("tok-1", reloaded.awaitMemosTokenBlocking())
        assertTrue(reloaded.isMemosLoggedInFlow().first())
    }

    @Test
    fun clearMemosAuthSignsOutAndClientIdStaysStable() = runBlocking {
        val manager = TokenManager(context)
        manager.saveMemosUser("bob", "tok-2")
        manager.clearMemosAuth()
        assertFalse(manager.isMemosLoggedInFlow().first())
        assertEquals("", TokenManager(context).getMemosToken())

        val id = manager.getOrCreateClientId()
        assertEquals(id, TokenManager(context).getOrCreateClientId())
    }
}
