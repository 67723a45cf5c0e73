/*
 * A no-argument callback that writes the captured item's id into the shared detail state,
 * replacing any id already there.
 */
package online.rendatra.hub.ui.todo

import androidx.compose.runtime.MutableState
import online.rendatra.hub.data.model.TodoItem

internal class OpenTodoDetailAction(
    private val item: TodoItem,
    private val detailTodoId: MutableState<Long?>,
) : (() -> Unit) {
    override fun invoke() {
        detailTodoId.value = item.id
    }
}
