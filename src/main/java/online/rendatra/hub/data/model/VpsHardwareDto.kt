/*
 * Holds one VPS hardware snapshot decoded with kotlinx.serialization, where any missing JSON key
 * falls back to its declared default.
 */
package online.rendatra.hub.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * JSON key load_average fills loadAverage, and an absent memory or disk entry stays null.
 */
@Serializable
data class VpsHardwareDto(
    val hostname: String = "vps-main",
    val uptime: String = "正常运行中",
    @SerialName("load_average") val loadAverage: List<Double> = emptyList(),
    val memory: MemoryUsageDto? = null,
    val disk: DiskUsageDto? = null,
)
