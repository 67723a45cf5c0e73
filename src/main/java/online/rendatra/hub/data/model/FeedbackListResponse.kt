/*
 * Describes one page of a feedback list reply, mapping snake_case JSON keys onto properties.
 */
package online.rendatra.hub.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a reply with missing keys still decodes.
 */
@Serializable
data class FeedbackListResponse(
    val code: Int = 0,
    @SerialName("api_version") val apiVersion: Int = 1,
    @SerialName("updated_at") val updatedAt: String = "",
    val count: Int = 0,
    @SerialName("next_cursor") val nextCursor: String? = null,
    val items: List<FeedbackItem> = emptyList(),
)
