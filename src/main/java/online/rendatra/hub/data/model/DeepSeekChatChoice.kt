/*
 * One choice of an OpenAI-compatible chat completion reply.
 */
package online.rendatra.hub.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeepSeekChatChoice(
    val index: Int = 0,
    val message: DeepSeekChatMessage? = null,
    @SerialName("finish_reason") val finishReason: String? = null,
)
