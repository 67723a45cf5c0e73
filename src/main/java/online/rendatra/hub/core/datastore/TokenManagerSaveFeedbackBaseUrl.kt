/*
 * Writes the given URL into the feedback base URL preference during an edit.
 */
package online.rendatra.hub.core.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.saveFeedbackBaseUrl(safeUrl: String) {
    this[TokenManager.KEY_FEEDBACK_BASE_URL] = safeUrl
}
