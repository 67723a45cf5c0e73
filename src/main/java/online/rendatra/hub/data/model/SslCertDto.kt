/*
 * Holds one domain's certificate state; only domain is required, and the JSON key days_remaining
 * fills daysRemaining, which defaults to zero when absent.
 */
package online.rendatra.hub.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SslCertDto(
    val domain: String,
    @SerialName("days_remaining") val daysRemaining: Int = 0,
    val issuer: String = "Let's Encrypt",
    val status: String = "HEALTHY"
)
