/*
 * Shows the given message as a snackbar, suspending until it is dismissed.
 */
package online.rendatra.hub.ui.notice

import androidx.compose.material3.SnackbarHostState

suspend fun showMessageSnackbar(
    snackbarHostState: SnackbarHostState,
    msg: String
) {
    snackbarHostState.showSnackbar(msg)
}
