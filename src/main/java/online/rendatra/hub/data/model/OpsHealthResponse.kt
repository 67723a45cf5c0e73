/*
 * Decoded health report bundling optional VPS hardware, service statuses and SSL certificate
 * entries.
 */
package online.rendatra.hub.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults on every field let payloads that omit keys still decode.
 */
@Serializable
data class OpsHealthResponse(
    val code: Int = 200,
    val timestamp: Long = 0L,
    val vps: VpsHardwareDto? = null,
    val services: List<ServiceHealthDto> = emptyList(),
    @SerialName("ssl_certificates")
    val sslCertificates: List<SslCertDto> = emptyList()
)
