/*
 * Serializable memo-update body; visibility defaults to PRIVATE when not given.
 */
package online.rendatra.hub.data.model

import kotlinx.serialization.Serializable

@Serializable
data class UpdateMemoRequest(
    val content: String,
    val visibility: String = "PRIVATE"
)
