/*
 * Shows the error text in a snackbar and suspends until it closes.
 */
package online.rendatra.hub.ui.notice

import androidx.compose.material3.SnackbarHostState

suspend fun NoticeErrorSnackbar(state: SnackbarHostState, err: String) {
    state.showSnackbar(err)
}
