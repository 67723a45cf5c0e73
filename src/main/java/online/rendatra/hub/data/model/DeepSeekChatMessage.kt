/*
 * Serializable chat message that pairs a role string with its text content.
 */
package online.rendatra.hub.data.model

import kotlinx.serialization.Serializable

@Serializable
data class DeepSeekChatMessage(
    val role: String,
    val content: String
)
