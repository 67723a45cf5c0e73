/*
 * Serializable filter criteria: optional version-code bounds, optional start and end time strings,
 * and platforms.
 */
package online.rendatra.hub.data.model

import kotlinx.serialization.Serializable

/**
 * When decoding, missing fields take these defaults: null, or platforms set to ANDROID.
 */
@Serializable
data class NoticeFilterDto(
    val minVersionCode: Int? = null,
    val maxVersionCode: Int? = null,
    val platforms: List<String> = listOf("ANDROID"),
    val startTime: String? = null,
    val endTime: String? = null
)
