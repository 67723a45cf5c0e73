/*
 * Callers must call finish after each successful tryBegin; until then every tryBegin returns
 * false.
 */
package online.rendatra.hub.ui.todo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Synchronously rejects duplicate or blank submits. */
class TodoDialogSubmitGate {
    /**
     * Compose state, so readers recompose when a submit starts or ends.
     */
    var submitting by mutableStateOf(false)
        private set

    fun tryBegin(title: String): Boolean {
        if (submitting || title.isBlank()) return false
        submitting = true
        return true
    }

    fun finish() {
        submitting = false
    }
}
