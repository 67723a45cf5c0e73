/*
 * Calls SettingsViewModel.runConcurrentConnectivityProbes directly with fixed addresses and
 * collects each service's callback result into a map keyed by service name. One test leaves the
 * Vikunja token and AI key blank. The other routes every request through a proxy on a closed port,
 * so each probe fails to connect.
 */
package online.rendatra.hub.ui.settings

import java.net.InetSocketAddress
import java.net.Proxy
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Faults of the connectivity test: missing credentials and unreachable servers are not shown as reachable. */
@RunWith(RobolectricTestRunner::class)
class ConnectivityProbesTest {
    private fun probe(client: OkHttpClient, vikunjaToken: String, aiKey: String): Map<String, ServicePingResult> {
        // The probes run concurrently, so several callbacks may write to the map at the same time.
        val results = java.util.concurrent.ConcurrentHashMap<String, ServicePingResult>()
        runBlocking {
            SettingsViewModel.runConcurrentConnectivityProbes(
                client, "https://personal-site.example", "", "https://todo.personal-site.example", vikunjaToken,
                "https://memos.invalid", null, "https://ai.personal-site.example/v1", aiKey,
                onHalo = { results["halo"] = it }, onVikunja = { results["vikunja"] = it },
                onMemos = { results["memos"] = it }, onAi = { results["ai"] = it }
            )
        }
        return results
    }

    @Test
    fun missingTokenAndKeyAreReportedNotReachable() {
        val r = probe(OkHttpClient(), vikunjaToken = "", aiKey = "")
        // Halo needs no token for its public probe, Vikunja reports the missing token as a
        // failure, and a null isSuccess for AI means it was not probed at all.
        assertEquals(true, r["halo"]!!.isSuccess)
        assertEquals(false, r["vikunja"]!!.isSuccess)
        assertTrue(r["vikunja"]!!.message.contains("未配置 Token"))
        assertNull(r["ai"]!!.isSuccess)
    }

    @Test
    fun unreachableServersAreReportedFailed() {
        // Nothing listens on port 1: every connection is refused, as with the stand-in stopped.
        val down = OkHttpClient.Builder().proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", 1))).build()
        val r = probe(down, vikunjaToken = "t", aiKey = "k")
        // All four callbacks fire even when every connection is refused.
        assertEquals(4, r.size)
        r.values.forEach { assertEquals(false, it.isSuccess); assertTrue(it.message, it.message.startsWith("连接失败")) }
    }
}
