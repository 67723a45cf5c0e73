/*
 * Deserialized chat reply; missing id, model or choices decode to empty defaults.
 */
package online.rendatra.hub.data.model

import kotlinx.serialization.Serializable

@Serializable
data class DeepSeekChatResponse(
    val id: String = "",
    val model: String = "",
    val choices: List<DeepSeekChatChoice> = emptyList(),
)
