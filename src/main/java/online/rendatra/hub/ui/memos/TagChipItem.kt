/*
 * Renders one filter chip per lazy list index. It casts the item to a string and marks the chip
 * selected when that string matches the UI state's selected tag. Tapping the chip selects that tag
 * through the view model.
 */
package online.rendatra.hub.ui.memos

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

class TagChipItem(
    private val items: List<Any?>,
    private val viewModel: MemosViewModel,
    private val uiState: State<MemosUiState>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The items must be strings, because any other value throws a ClassCastException here.
        val tag = items[index] as String
        FilterChip(
            selected = uiState.value.selectedTag == tag,
            onClick = remember(viewModel, tag) { { viewModel.selectTag(tag) } },
            label = { Text(tag, style = MaterialTheme.typography.labelMedium) }
        )
    }
}
