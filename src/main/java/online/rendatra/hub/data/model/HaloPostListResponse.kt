/*
 * Decoded page of post items; missing fields default to an empty first page of ten.
 */
package online.rendatra.hub.data.model

import kotlinx.serialization.Serializable

@Serializable
data class HaloPostListResponse(
    val items: List<HaloPostItem> = emptyList(),
    val total: Int = 0,
    val page: Int = 1,
    val size: Int = 10,
)
