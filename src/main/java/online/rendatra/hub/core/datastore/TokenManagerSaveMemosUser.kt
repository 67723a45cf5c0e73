/*
 * Stores Memos user details inside an edit, writing only non-null arguments so that null ones keep
 * their previous stored values.
 */
package online.rendatra.hub.core.datastore

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.stringPreferencesKey

internal fun MutablePreferences.saveMemosUser(
    username: String?,
    cleanToken: String?,
    userId: String?,
    role: String?,
) {
    username?.let { this[TokenManager.KEY_MEMOS_USERNAME] = it }
    cleanToken?.let { this[TokenManager.KEY_MEMOS_TOKEN] = it }
    userId?.let { this[TokenManager.KEY_MEMOS_USER_ID] = it }
    role?.let { this[TokenManager.KEY_MEMOS_USER_ROLE] = it }
    // The memos_password entry is always dropped, whatever the arguments.
    remove(stringPreferencesKey("memos_password"))
}
