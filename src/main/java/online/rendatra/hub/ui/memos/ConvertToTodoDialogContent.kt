package online.rendatra.hub.ui.memos

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class ConvertToTodoDialogContent(
	private val title: MutableState<String>,
	private val onConfirm: (String, Int, String, String) -> Unit,
	private val priority: MutableIntState,
	private val dueDate: MutableState<String>,
	private val currentDescription: MutableState<String>,
	private val isAiAnalyzing: State<Boolean>,
) {
	@Composable
	fun Content() {
		Button(
			onClick = {
				if (title.value.isNotBlank()) {
					// Only the title is trimmed; the other values pass through unchanged. The
					// blank check repeats the enabled condition, so a blank title never reaches
					// onConfirm.
					onConfirm(title.value.trim(), priority.intValue, dueDate.value, currentDescription.value)
				}
			},
			enabled = title.value.isNotBlank() && !isAiAnalyzing.value,
		) { Text("创建任务") }
	}
}
