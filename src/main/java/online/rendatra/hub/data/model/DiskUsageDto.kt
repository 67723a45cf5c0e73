/*
 * Disk usage figures read from snake_case JSON keys, each defaulting to 0.0 when absent.
 */
package online.rendatra.hub.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DiskUsageDto(
    @SerialName("used_gb") val usedGb: Double = 0.0,
    @SerialName("total_gb") val totalGb: Double = 0.0,
    @SerialName("usage_pct") val usagePct: Double = 0.0,
)
