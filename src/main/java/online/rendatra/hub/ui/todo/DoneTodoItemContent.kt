package online.rendatra.hub.ui.todo

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import online.rendatra.hub.data.model.TodoItem

// 懒列表中已完成待办的一行 (LazyColumn items 的一项).
internal class TodoItemsContentSecond(
    private val items: List<TodoItem>,
    private val viewModel: TodoViewModel,
    private val detailTodoIdDelegate: MutableState<Long?>,
    private val itemToEditDelegate: MutableState<TodoItem?>,
    private val itemToDeleteDelegate: MutableState<TodoItem?>,
) {
    @Composable
    operator fun invoke(
        itemsIndexed: LazyItemScope,
        index: Int,
    ) {
        // index must lie within items; otherwise List.get throws IndexOutOfBoundsException.
        val item = items.get(index)
        // The toggle action is rebuilt when the view model or the item changes.
        val onToggle = remember(viewModel, item) { ToggleTodoAction(viewModel, item) }
        // The open action is rebuilt when the item or the detailTodoIdDelegate holder changes.
        val onOpen = remember(detailTodoIdDelegate, item) { OpenTodoDetailAction(item, detailTodoIdDelegate) }
        // The edit and delete actions are keyed on item alone.
        val onEdit = remember(item) { EditTodoAction(item, itemToEditDelegate) }
        val onDelete = remember(item) { DeleteTodoAction(item, itemToDeleteDelegate) }
        TodoItemCard(
            item,
            onToggle,
            onOpen,
            onEdit,
            onDelete,
        )
    }
}
