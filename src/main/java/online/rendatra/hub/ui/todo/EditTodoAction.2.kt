/*
 * Returns a click handler that sets itemToEdit to this item, which makes that state non-null.
 */
package online.rendatra.hub.ui.todo

import androidx.compose.runtime.MutableState
import online.rendatra.hub.data.model.TodoItem

internal fun EditTodoAction(item: TodoItem, itemToEdit: MutableState<TodoItem?>): () -> Unit = {
    itemToEdit.value = item
}
