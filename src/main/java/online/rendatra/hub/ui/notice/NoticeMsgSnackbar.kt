/*
 * Shows any message text as a snackbar and suspends until it closes.
 */
package online.rendatra.hub.ui.notice

import androidx.compose.material3.SnackbarHostState

suspend fun NoticeMsgSnackbar(state: SnackbarHostState, msg: String) {
    state.showSnackbar(msg)
}
