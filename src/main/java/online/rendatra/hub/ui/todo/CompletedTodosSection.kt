/*
 * Adds one lazy-list item that acts as the clickable header of the completed group. A click flips
 * the shared showCompleted state, which recomposes the header's arrow. The completed items
 * themselves are not listed here, so the caller must read the same state to decide whether to show
 * them.
 */
package online.rendatra.hub.ui.todo

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import online.rendatra.hub.data.model.TodoItem

internal fun LazyListScope.CompletedTodosSection(
    showCompleted: MutableState<Boolean>,
    completedTodos: List<TodoItem>
) {
    // Because remember is keyed on the state object, the same click lambda is kept across
    // recompositions until a different state object is passed in.
    item {
        // Flips the expanded state of the completed list on each click
        val onToggle = remember(showCompleted) {
            { showCompleted.value = !showCompleted.value }
        }
        // Padding comes before clickable, so the 8dp top gap stays outside the clickable area.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp)
                .clickable(onClick = onToggle),
            shape = RoundedCornerShape(10.dp),
            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
        ) {
            CompletedTodosHeader(
                completedTodos = completedTodos,
                showCompleted = showCompleted.value
            )
        }
    }
}
