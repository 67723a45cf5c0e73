/*
 * Renders the analysis button's label inside a Row. The text switches on caller-owned
 * isAiExtracted and recomposes when that state changes.
 */
package online.rendatra.hub.ui.memos

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

internal class ConvertToTodoDialogLabel(
	private val isAiExtracted: MutableState<Boolean>,
) {
	@Composable
	fun RowScope.Label() {
		Text(
			if (isAiExtracted.value) "重新分析" else "智能分析",
			fontSize = 11.sp
		)
	}
}
