package online.rendatra.hub.ui.memos

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PlaylistAdd
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class CardActionMenuContent(
	private val onShowMenuChange: (Boolean) -> Unit,
	private val onConvertToTodo: () -> Unit,
	private val onCopy: () -> Unit,
	private val canEdit: Boolean,
	private val onEdit: () -> Unit,
	private val canDelete: Boolean,
	private val onDelete: () -> Unit,
) {
	@Composable
	fun ColumnScope.Content() {
		DropdownMenuItem(
			text = { Text("转待办") },
			leadingIcon = { Icon(Icons.Default.PlaylistAdd, null, modifier = Modifier.size(20.dp)) },
			onClick = { onShowMenuChange(false); onConvertToTodo() },
		)
		DropdownMenuItem(
			text = { Text("复制") },
			leadingIcon = { Icon(Icons.Default.ContentCopy, null, modifier = Modifier.size(20.dp)) },
			onClick = { onShowMenuChange(false); onCopy() },
		)
		// With canEdit false this item is not composed at all, so onEdit cannot be reached from
		// this menu.
		if (canEdit) {
			DropdownMenuItem(
				text = { Text("编辑") },
				leadingIcon = { Icon(Icons.Default.Edit, null, modifier = Modifier.size(20.dp)) },
				onClick = { onShowMenuChange(false); onEdit() },
			)
		}
		// Delete follows the same gating as edit, through canDelete.
		if (canDelete) {
			DropdownMenuItem(
				text = { Text("删除", color = MaterialTheme.colorScheme.error) },
				leadingIcon = { Icon(Icons.Default.DeleteOutline, null, modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.error) },
				onClick = { onShowMenuChange(false); onDelete() },
			)
		}
	}
}
