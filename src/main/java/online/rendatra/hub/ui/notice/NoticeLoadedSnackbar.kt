/*
 * Shows a fixed confirmation snackbar and suspends the caller until it closes.
 */
package online.rendatra.hub.ui.notice

import androidx.compose.material3.SnackbarHostState

suspend fun NoticeLoadedSnackbar(state: SnackbarHostState) {
    state.showSnackbar("已载入当前线上公告到下方编辑器")
}
