/*
 * Decodes the reply to a feedback creation; a missing status field defaults to open.
 */
package online.rendatra.hub.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FeedbackCreatedData(
    val id: String,
    val url: String,
    val status: String = "open",
    @SerialName("created_at") val createdAt: String,
)
