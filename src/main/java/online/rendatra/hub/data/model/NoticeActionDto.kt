/*
 * Holds one notice action for kotlinx.serialization; any omitted field decodes to its default, so
 * an empty object is a non-primary DISMISS action.
 */
package online.rendatra.hub.data.model

import kotlinx.serialization.Serializable

@Serializable
data class NoticeActionDto(
    val text: String = "",
    val actionType: String = "DISMISS",
    val actionUrl: String = "",
    val isPrimary: Boolean = false
)
