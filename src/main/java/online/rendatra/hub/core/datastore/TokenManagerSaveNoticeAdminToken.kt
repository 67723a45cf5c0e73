/*
 * Writes the given token into the notice admin token preference during an edit.
 */
package online.rendatra.hub.core.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.saveNoticeAdminToken(safeToken: String) {
    this[TokenManager.KEY_NOTICE_ADMIN_TOKEN] = safeToken
}
