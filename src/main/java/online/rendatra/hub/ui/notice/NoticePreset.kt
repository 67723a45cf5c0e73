package online.rendatra.hub.ui.notice

/**
 * Holds every field as a plain string, with type and frequency left as free text rather than
 * enums.
 */
data class NoticePreset(
    val key: String, val icon: String, val label: String, val subtitle: String,
    val title: String, val content: String, val actionText: String,
    val actionUrl: String, val type: String, val frequency: String,
)
