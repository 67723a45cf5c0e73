/*
 * Loads the ops health dashboard from the repository and exposes it as one OpsUiState flow. The
 * first load starts on construction. Each refresh cancels any pending load before launching a new
 * one in viewModelScope, so only the latest request writes the state.
 */
package online.rendatra.hub.ui.ops

import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import androidx.lifecycle.viewModelScope
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import online.rendatra.hub.data.repository.OpsRepository

@HiltViewModel
class OpsDashboardViewModel @Inject constructor(
    private val opsRepository: OpsRepository
) : ViewModel() {
    private val _uiState = MutableStateFlow(OpsUiState(isLoading = true))
    val uiState: StateFlow<OpsUiState> = _uiState.asStateFlow()

    private var refreshJob: Job? = null

    init {
        refresh()
    }

    fun refresh() {
        // Cancelling the previous job stops a slow earlier response from overwriting a newer one.
        refreshJob?.cancel()
        refreshJob = viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null)
            // On success a fresh OpsUiState replaces the old one, which clears the loading flag
            // and any error. On failure the last data stays visible next to the message.
            opsRepository.getHealthDashboardData()
                .onSuccess { response ->
                    _uiState.value = OpsUiState(
                        data = response,
                        lastRefreshTime = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
                    )
                }
                .onFailure { error ->
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        errorMessage = error.localizedMessage ?: "拉取运维状态失败"
                    )
                }
        }
    }
}
