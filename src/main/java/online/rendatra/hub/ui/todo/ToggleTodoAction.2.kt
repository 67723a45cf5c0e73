/*
 * Returns a click handler that asks the view model to toggle this item.
 */
package online.rendatra.hub.ui.todo

import online.rendatra.hub.data.model.TodoItem

internal fun ToggleTodoAction(viewModel: TodoViewModel, item: TodoItem): () -> Unit = {
    viewModel.toggleTodo(item)
}
