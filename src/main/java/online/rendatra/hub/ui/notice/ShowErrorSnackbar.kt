/*
 * Shows the given error text as a snackbar, suspending until it is dismissed.
 */
package online.rendatra.hub.ui.notice

import androidx.compose.material3.SnackbarHostState

suspend fun showErrorSnackbar(
    snackbarHostState: SnackbarHostState,
    err: String
) {
    snackbarHostState.showSnackbar(err)
}
