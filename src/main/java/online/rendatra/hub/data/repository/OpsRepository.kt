/*
 * Builds an ops health snapshot by probing five HTTPS endpoints concurrently on the IO dispatcher
 * and merging the results with VPS metrics fetched from a remote JSON file. getHealthDashboardData
 * starts each probe and the fetch as async children, waits for all of them, keeps one certificate
 * per host, and wraps the combined response in a Result. probeService and fetchRemoteOpsJson catch
 * their own exceptions, so an unreachable host yields a DOWN service or a null vps rather than a
 * failed Result.
 */
package online.rendatra.hub.data.repository

import java.net.HttpURLConnection
import java.net.URL
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import javax.inject.Inject
import javax.inject.Singleton
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import online.rendatra.hub.data.model.OpsHealthResponse
import online.rendatra.hub.data.model.ServiceHealthDto
import online.rendatra.hub.data.model.SslCertDto

@Singleton
class OpsRepository @Inject constructor() {

    /**
     * ignoreUnknownKeys lets the remote JSON carry fields that OpsHealthResponse does not declare
     * without decoding failing.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Probes the service endpoints locally and combines the results with the VPS hardware
     * metrics from the remote ops_health.json.
     */
    suspend fun getHealthDashboardData(): Result<OpsHealthResponse> = withContext(Dispatchers.IO) {
        try {
            // coroutineScope ties the async children together, so an exception escaping one of
            // them cancels the rest and reaches the catch below.
            coroutineScope {
                // 1. Run concurrent local HTTP TLS probes for the 5 service domains
                val halo = async { probeService("Halo 博客", "https://sample-site.example") }
                val vikunja = async { probeService("Vikunja 待办", "https://todo.sample-site.example") }
                val memos = async { probeService("Memos 便签", "https://memos.sample-site.example") }
                val kuma = async { probeService("Uptime Kuma", "https://kuma.sample-site.example") }
                val notice = async { probeService("Notice 管理端", "https://notice.sample-site.example") }

                // 2. Fetch external remote health metrics JSON
                val remoteVpsHealth = async { fetchRemoteOpsJson() }

                val probeResults = listOf(
                    halo.await(),
                    vikunja.await(),
                    memos.await(),
                    kuma.await(),
                    notice.await()
                )

                val liveServices = probeResults.map { it.service }
                // Plain-HTTP endpoints and probes that failed before reading a certificate give
                // null and are dropped; distinctBy keeps the first entry per host, in probe order.
                val liveSslCerts = probeResults.mapNotNull { it.sslCert }.distinctBy { it.domain }

                // Null when the fetch or decoding failed, in which case the response has no vps
                // section.
                val vpsOverview = remoteVpsHealth.await()?.vps

                OpsHealthResponse(
                    code = 200,
                    timestamp = System.currentTimeMillis() / 1000,
                    vps = vpsOverview,
                    services = liveServices,
                    sslCertificates = liveSslCerts
                )
            }.let { Result.success(it) }
        } catch (e: kotlinx.coroutines.CancellationException) {
            // Cancellation is rethrown so that cancelling the caller is not turned into
            // Result.failure.
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    private fun probeService(name: String, endpoint: String): ProbeResult {
        var status = "DOWN"
        var latency = 0L
        var sslInfo: SslCertDto? = null
        val startTime = System.currentTimeMillis()
        var conn: HttpURLConnection? = null

        try {
            val url = URL(endpoint)
            conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 4000
            conn.readTimeout = 4000
            // Redirects are not followed, so a 3xx from the endpoint itself counts as UP via the
            // 200..399 range below.
            conn.instanceFollowRedirects = false
            conn.requestMethod = "GET"
            conn.setRequestProperty("User-Agent", "SampleHub-OpsProbe")

            if (conn is HttpsURLConnection) {
                // Connecting explicitly completes the TLS handshake, which must happen before
                // serverCertificates can be read.
                conn.connect()
                val certs: Array<Certificate> = conn.serverCertificates!!
                if (certs.isNotEmpty()) {
                    val cert = certs[0] as? X509Certificate
                    if (cert != null) {
                        val expTime = cert.notAfter.time
                        val nowTime = System.currentTimeMillis()
                        // Integer division truncates: an expiry 20.9 days away gives 20, and an
                        // already expired certificate gives a negative value clamped to 0.
                        val daysLeft = ((expTime - nowTime) / (1000 * 60 * 60 * 24)).toInt().coerceAtLeast(0)
                        val issuerDn = cert.issuerX500Principal.name
                        // For an issuer DN such as "CN=Example CA,O=Org" this yields "Example CA";
                        // with no CN it is blank and the fixed fallback name is used.
                        val cnMatch = issuerDn.substringAfter("CN=", "").substringBefore(",")
                        val issuerName = if (cnMatch.isBlank()) "Let's Encrypt" else cnMatch
                        
                        // 16 or more days is HEALTHY, 8 to 15 is WARNING, and 0 to 7 is CRITICAL.
                        val certStatus = when {
                            daysLeft > 15 -> "HEALTHY"
                            daysLeft > 7 -> "WARNING"
                            else -> "CRITICAL"
                        }
                        
                        sslInfo = SslCertDto(
                            domain = url.host,
                            daysRemaining = daysLeft,
                            issuer = issuerName,
                            status = certStatus
                        )
                    }
                }
            }

            // Timeouts and TLS errors land in the catch as DOWN, though sslInfo may already have
            // been set by then.
            val code = conn.responseCode
            status = if (code in 200..399) "UP" else "DEGRADED"
        } catch (e: Exception) {
            status = "DOWN"
        } finally {
            // Computed in finally, so failed and timed-out probes still report elapsed time
            // covering connect, handshake and status read.
            latency = System.currentTimeMillis() - startTime
            try { conn?.disconnect() } catch (_: Exception) {}
        }

        return ProbeResult(
            service = ServiceHealthDto(
                name = name,
                endpoint = endpoint,
                status = status,
                latencyMs = latency
            ),
            sslCert = sslInfo
        )
    }

    private fun fetchRemoteOpsJson(): OpsHealthResponse? {
        var conn: HttpURLConnection? = null
        try {
            val url = URL("https://sample-site.example/app/ops_health.json")
            conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 3000
            conn.readTimeout = 3000
            // Any status other than 200 returns null; the error stream is closed so the connection
            // can be released.
            if (conn.responseCode == 200) {
                val text = conn.inputStream.bufferedReader().use { it.readText() }
                return json.decodeFromString<OpsHealthResponse>(text)
            } else {
                conn.errorStream?.close()
            }
        } catch (e: Exception) {
            // Ignore
        } finally {
            try { conn?.disconnect() } catch (_: Exception) {}
        }
        return null
    }

    /**
     * Pairs a service row with its optional certificate so the caller can split them into two
     * lists.
     */
    data class ProbeResult(
        val service: ServiceHealthDto,
        val sslCert: SslCertDto?
    )
}
