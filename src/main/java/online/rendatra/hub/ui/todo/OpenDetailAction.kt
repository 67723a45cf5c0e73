/*
 * Returns a click handler that stores this item's id in detailTodoId, which makes that state
 * non-null.
 */
package online.rendatra.hub.ui.todo

import androidx.compose.runtime.MutableState
import online.rendatra.hub.data.model.TodoItem

internal fun OpenDetailAction(item: TodoItem, detailTodoId: MutableState<Long?>): () -> Unit = {
    detailTodoId.value = item.id
}
