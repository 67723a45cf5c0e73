/*
 * Immutable value holder for a notice template; every field, including type and frequency, is a
 * plain string.
 */
package online.rendatra.hub.ui.notice

data class NoticePreset(
    val id: String, val icon: String, val name: String, val desc: String,
    val title: String, val content: String, val actionText: String,
    val actionUrl: String, val type: String, val frequency: String,
)
