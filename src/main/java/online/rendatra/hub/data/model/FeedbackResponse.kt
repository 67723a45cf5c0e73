/*
 * Holds a decoded feedback reply from JSON; every property has a default, so a reply missing any
 * key still decodes.
 */
package online.rendatra.hub.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps the snake_case JSON keys to the camelCase properties.
 */
@Serializable
data class FeedbackResponse(
    val code: Int = 0,
    val message: String = "",
    @SerialName("api_version") val apiVersion: Int = 1,
    val duplicate: Boolean? = null,
    @SerialName("request_id") val requestId: String? = null,
    val data: FeedbackCreatedData? = null,
    val field: String? = null,
)
