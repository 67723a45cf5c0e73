package online.rendatra.hub.data.model

/**
 * Only id and title are required; other fields default to an open, unflagged item.
 */
data class TodoItem(
    val id: Long,
    val title: String,
    val description: String = "",
    val done: Boolean = false,
    val priority: Int = 0,
    val dueDate: String? = null,
    val hexColor: String = "",
    val created: String? = null,
    val isUrgent: Boolean = false
)
