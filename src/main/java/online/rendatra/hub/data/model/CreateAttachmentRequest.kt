/*
 * Serializable payload describing one attachment by its filename, type and string content.
 */
package online.rendatra.hub.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateAttachmentRequest(
    val filename: String,
    val type: String,
    val content: String,
)
