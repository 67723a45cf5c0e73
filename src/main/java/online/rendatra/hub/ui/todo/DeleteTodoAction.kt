/*
 * A no-argument callback that only stores the captured item in the shared delete state; it deletes
 * nothing itself.
 */
package online.rendatra.hub.ui.todo

import androidx.compose.runtime.MutableState
import online.rendatra.hub.data.model.TodoItem

internal class DeleteTodoAction(
    private val item: TodoItem,
    private val itemToDelete: MutableState<TodoItem?>,
) : (() -> Unit) {
    override fun invoke() { itemToDelete.value = item }
}
