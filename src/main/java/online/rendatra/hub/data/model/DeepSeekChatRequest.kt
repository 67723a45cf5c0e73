/*
 * Serializable chat request whose defaults choose the model, ask for a json_object response format
 * under the JSON key response_format, and set temperature to 0.2.
 */
package online.rendatra.hub.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeepSeekChatRequest(
    val model: String = "deepseek-flash",
    val messages: List<DeepSeekChatMessage>,
    @SerialName("response_format") val responseFormat: DeepSeekResponseFormat? = DeepSeekResponseFormat("json_object"),
    val temperature: Double = 0.2
)
