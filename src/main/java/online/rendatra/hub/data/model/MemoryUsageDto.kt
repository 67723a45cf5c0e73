/*
 * Carries used and total megabytes plus a usage percentage, read from snake_case JSON keys.
 */
package online.rendatra.hub.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Any key missing from the JSON decodes as zero.
 */
@Serializable
data class MemoryUsageDto(
    @SerialName("used_mb") val usedMb: Int = 0,
    @SerialName("total_mb") val totalMb: Int = 0,
    @SerialName("usage_pct") val usagePct: Double = 0.0
)
