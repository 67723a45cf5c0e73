/*
 * Draws the header row of the completed to-do group, with a count label on the left and an expand
 * or collapse arrow on the right, both tinted with the theme's onSurfaceVariant color. It holds no
 * state and handles no clicks. The caller passes in the list and the current expanded flag, and
 * also owns the toggling.
 */
package online.rendatra.hub.ui.todo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import online.rendatra.hub.data.model.TodoItem

@Composable
internal fun CompletedTodosHeader(
    completedTodos: List<TodoItem>,
    showCompleted: Boolean
) {
    // SpaceBetween pushes the label and the arrow to opposite ends of the full-width row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // Only the list size is read, so an empty list shows a count of 0 after the fixed label.
        Text(
            text = "已完成 (${completedTodos.size})",
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.Medium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // The arrow points up while the group is expanded and down while it is collapsed, and the
        // accessibility description switches along with it.
        Icon(
            imageVector = if (showCompleted) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
            contentDescription = if (showCompleted) "折叠已完成" else "展开已完成",
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
