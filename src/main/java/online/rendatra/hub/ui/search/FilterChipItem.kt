/*
 * Renders the filter chip for each position by mapping the position through items to a filter
 * index. It compares that index with the shared selectedFilterIndex state to decide whether the
 * chip appears selected.
 */
package online.rendatra.hub.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember

internal class FilterChipItem(
    private val items: List<Int>,
    private val selectedFilterIndex: MutableIntState,
    private val filterChips: List<SearchFilter>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val i = items[index]
        // A chip is selected when its mapped index equals the state; e.g. state 2 with items [0,
        // 2, 5] selects position 1.
        val selected = selectedFilterIndex.intValue == i
        return FilterChip(
            selected = selected,
            onClick = remember(selectedFilterIndex, i) { SelectFilterIndex(i, selectedFilterIndex) },
            label = { FilterChipLabel(filterChips, i)() }
        )
    }
}
