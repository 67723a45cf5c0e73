/*
 * Serializable health report for one service; an absent status decodes as UP and an absent
 * latency_ms decodes as 0.
 */
package online.rendatra.hub.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ServiceHealthDto(
    val name: String,
    val endpoint: String,
    val status: String = "UP",
    @SerialName("latency_ms")
    val latencyMs: Long = 0
)
