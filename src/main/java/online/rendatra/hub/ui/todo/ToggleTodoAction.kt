/*
 * A no-argument callback that hands the captured item to the view model's toggleTodo when invoked.
 */
package online.rendatra.hub.ui.todo

import online.rendatra.hub.data.model.TodoItem

internal class ToggleTodoAction(
    private val viewModel: TodoViewModel,
    private val item: TodoItem,
) : (() -> Unit) {
    override fun invoke() {
        viewModel.toggleTodo(item)
    }
}
