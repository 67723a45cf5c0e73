/*
 * Serializable memo payload in which visibility defaults to PRIVATE and attachments default to an
 * empty list.
 */
package online.rendatra.hub.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateMemoRequest(
    val content: String,
    val visibility: String = "PRIVATE",
    val attachments: List<MemoAttachmentDto> = emptyList(),
)
