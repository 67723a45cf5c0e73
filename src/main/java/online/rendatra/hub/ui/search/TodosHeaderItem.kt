package online.rendatra.hub.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import online.rendatra.hub.data.model.UnifiedSearchResults

class TodosHeaderItem(
    private val results: UnifiedSearchResults,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        with(scope) {
            SearchResultSectionHeader("Vikunja 待办 (${results.todos.size})")
        }
    }
}
