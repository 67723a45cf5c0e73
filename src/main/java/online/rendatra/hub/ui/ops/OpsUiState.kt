/*
 * Immutable snapshot for the ops dashboard; lastRefreshTime is set only on success.
 */
package online.rendatra.hub.ui.ops

import online.rendatra.hub.data.model.OpsHealthResponse

data class OpsUiState(
    val isLoading: Boolean = false,
    val data: OpsHealthResponse? = null,
    val errorMessage: String? = null,
    val lastRefreshTime: String = ""
)
