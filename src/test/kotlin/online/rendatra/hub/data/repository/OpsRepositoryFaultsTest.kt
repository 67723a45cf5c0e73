package online.rendatra.hub.data.repository

import kotlinx.coroutines.runBlocking
import online.rendatra.hub.standIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** O5 faults: the metrics host down leaves the probes standing; a 5xx answer is DEGRADED, not DOWN. */
class OpsRepositoryFaultsTest {
    @After
    fun up() {
        standIn("/down?hosts=")
    }

    @Test
    fun metricsHostDownAndDegradedHost() = runBlocking {
        standIn("/down?hosts=sample-site.example&degraded=memos.sample-site.example")
        val data = OpsRepository().getHealthDashboardData().getOrThrow()
        assertNull(data.vps)
        assertEquals(listOf("DOWN", "UP", "DEGRADED", "UP", "UP"), data.services.map { it.status })
        // The degraded host still answered TLS, so its certificate is counted.
        assertEquals(4, data.sslCertificates.size)
    }
}
