/*
 * Wraps a notice API reply as code, message and config; data stays null when the payload is
 * absent.
 */
package online.rendatra.hub.data.model

import kotlinx.serialization.Serializable

@Serializable
data class NoticeApiResponse(
    val code: Int = 0,
    val message: String = "",
    val data: NoticeConfigResponse? = null
)
