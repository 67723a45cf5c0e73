/*
 * Shows each collected string as a snackbar. showSnackbar suspends until the snackbar is
 * dismissed, so the next emission waits.
 */
package online.rendatra.hub.ui.blog

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

class SnackbarMessageCollector(
    private val snackbarHostState: SnackbarHostState,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        snackbarHostState.showSnackbar(value)
    }
}
