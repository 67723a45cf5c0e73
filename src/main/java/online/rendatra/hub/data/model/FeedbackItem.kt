/*
 * One submitted feedback entry of the feedback list reply (snake_case keys like its wrapper).
 */
package online.rendatra.hub.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FeedbackItem(
    val id: String = "",
    @SerialName("client_sync_key") val clientSyncKey: String? = null,
)
