/*
 * Returns a click handler that sets itemToDelete to this item, which makes that state non-null.
 */
package online.rendatra.hub.ui.todo

import androidx.compose.runtime.MutableState
import online.rendatra.hub.data.model.TodoItem

internal fun DeleteTodoAction(item: TodoItem, itemToDelete: MutableState<TodoItem?>): () -> Unit = {
    itemToDelete.value = item
}
