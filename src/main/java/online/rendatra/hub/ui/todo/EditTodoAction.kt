/*
 * A no-argument callback that only stores the captured item in the shared edit state, overwriting
 * any earlier item.
 */
package online.rendatra.hub.ui.todo

import androidx.compose.runtime.MutableState
import online.rendatra.hub.data.model.TodoItem

internal class EditTodoAction(
    private val item: TodoItem,
    private val itemToEdit: MutableState<TodoItem?>,
) : (() -> Unit) {
    override fun invoke() {
        itemToEdit.value = item
    }
}
