/*
 * Stores the Memos token when it is non-null, and a null argument leaves the stored token
 * unchanged.
 */
package online.rendatra.hub.core.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.saveTokens(cleanMemos: String?) {
    cleanMemos?.let { this[TokenManager.KEY_MEMOS_TOKEN] = it }
}
