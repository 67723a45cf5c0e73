/*
 * Response format setting; constructing it without arguments yields type "json_object".
 */
package online.rendatra.hub.data.model

import kotlinx.serialization.Serializable

@Serializable
data class DeepSeekResponseFormat(
    val type: String = "json_object",
)
