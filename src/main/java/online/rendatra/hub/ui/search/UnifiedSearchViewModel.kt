/*
 * Runs unified search as the user types. onQueryChange writes the query, and the collector started
 * in init debounces it, drops repeats and calls searchAll, cancelling any older search. The three
 * source flows are exposed separately and merged into uiState. Blank queries, errors and
 * clearQuery reset results to empty.
 */
package online.rendatra.hub.ui.search

import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import online.rendatra.hub.data.model.UnifiedSearchResults
import online.rendatra.hub.data.repository.UnifiedSearchRepository

@HiltViewModel
class UnifiedSearchViewModel @Inject constructor(
    private val searchRepository: UnifiedSearchRepository
) : ViewModel() {

    private val _query = MutableStateFlow("")
    val query: StateFlow<String> = _query.asStateFlow()

    private val _isSearching = MutableStateFlow(false)
    val isSearching: StateFlow<Boolean> = _isSearching.asStateFlow()

    private val _results = MutableStateFlow(UnifiedSearchResults())
    val results: StateFlow<UnifiedSearchResults> = _results.asStateFlow()

    /**
     * Runs only while collected and lingers 5 seconds after the last subscriber, so a
     * configuration change does not restart it.
     */
    val uiState: StateFlow<SearchUiState> = combine(_query, _isSearching, _results) { query, isSearching, results ->
        SearchUiState(
            query = query,
            isSearching = isSearching,
            results = results
        )
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = SearchUiState()
    )

    init {
        viewModelScope.launch {
            // Example: typing abc, then abcd, then back to abc, each within 250 ms, makes debounce
            // emit abc once, and distinctUntilChanged drops the repeat.
            _query
                // A blank query is applied immediately; typing is debounced.
                .debounce { keyword -> if (keyword.isBlank()) 0L else 250L }
                .distinctUntilChanged()
                .collectLatest { keyword ->
                    if (keyword.isBlank()) {
                        _isSearching.value = false
                        _results.value = UnifiedSearchResults()
                        return@collectLatest
                    }

                    _isSearching.value = true
                    try {
                        _results.value = searchRepository.searchAll(keyword)
                    } catch (e: CancellationException) {
                        // Rethrowing lets collectLatest cancel a stale search instead of treating
                        // it as a failure.
                        throw e
                    } catch (_: Exception) {
                        // Other errors show empty results rather than results left over from an
                        // older keyword.
                        _results.value = UnifiedSearchResults()
                    } finally {
                        _isSearching.value = false
                    }
                }
        }
    }

    fun onQueryChange(newQuery: String) {
        _query.value = newQuery
    }

    fun clearQuery() {
        // The state is reset directly so the screen empties at once, without waiting for the
        // collector.
        _query.value = ""
        _isSearching.value = false
        _results.value = UnifiedSearchResults()
    }
}
