package online.rendatra.hub.ui.search

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import online.rendatra.hub.data.model.SearchResultType

/** One type chip of the search screen; a null type shows every kind. */
data class SearchFilter(val label: String, val type: SearchResultType?)

/** Chip click: selects filter i. */
internal class SelectFilterIndex(
    private val i: Int,
    private val selectedFilterIndex: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        selectedFilterIndex.intValue = i
    }
}

/** Chip label: the label of filter i. */
internal class FilterChipLabel(
    private val filterChips: List<SearchFilter>,
    private val i: Int,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(filterChips[i].label)
    }
}
