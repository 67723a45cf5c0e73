/*
 * Reply of the blog host's public todo list: the open todos, each as PublicTodoItem.
 */
package online.rendatra.hub.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PublicTodosResponse(
    val items: List<PublicTodoItem> = emptyList(),
)

@Serializable
data class PublicTodoItem(
    val id: String,
    val title: String,
    val description: String? = null,
    val priority: String? = null,
    val dueDate: String? = null,
    val hexColor: String? = null,
    val created: String? = null,
)
