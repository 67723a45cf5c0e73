/*
 * Removes the stored Memos token, username, user id and role, plus the memos_password entry,
 * inside a caller's DataStore edit.
 */
package online.rendatra.hub.core.datastore

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.stringPreferencesKey

internal fun MutablePreferences.clearMemosAuth() {
    remove(TokenManager.KEY_MEMOS_TOKEN)
    remove(TokenManager.KEY_MEMOS_USERNAME)
    remove(TokenManager.KEY_MEMOS_USER_ID)
    remove(TokenManager.KEY_MEMOS_USER_ROLE)
    remove(stringPreferencesKey("memos_password"))
}
