package online.rendatra.hub.ui.todo

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import online.rendatra.hub.data.model.TodoItem

// 懒列表中已完成待办的一行 (LazyColumn items 的一项).
internal class DoneTodoItemContent(
    private val items: List<TodoItem>,
    private val viewModel: TodoViewModel,
    private val detailTodoId: MutableState<Long?>,
    private val itemToEdit: MutableState<TodoItem?>,
    private val itemToDelete: MutableState<TodoItem?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // index must lie within items; otherwise List.get throws IndexOutOfBoundsException.
        val item = items.get(index)
        // The toggle action is rebuilt when the view model or the item changes.
        val onToggle = remember(viewModel, item) { ToggleTodoAction(viewModel, item) }
        // The open action is rebuilt when the item or the detailTodoId holder changes.
        val onOpen = remember(detailTodoId, item) { OpenTodoDetailAction(item, detailTodoId) }
        // The edit and delete actions are keyed on item alone.
        val onEdit = remember(item) { EditTodoAction(item, itemToEdit) }
        val onDelete = remember(item) { DeleteTodoAction(item, itemToDelete) }
        TodoItemCard(
            item,
            onToggle,
            onOpen,
            onEdit,
            onDelete,
        )
    }
}
