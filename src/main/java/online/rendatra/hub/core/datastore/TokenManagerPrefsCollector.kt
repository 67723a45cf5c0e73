/*
 * Mirrors each preferences snapshot the DataStore emits into the TokenManager's cached fields.
 * Blank values become null or a default. The first emission also completes initialLoadComplete,
 * which releases callers waiting in awaitInitialLoad.
 */
package online.rendatra.hub.core.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class TokenManagerPrefsCollector(
    private val manager: TokenManager,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Stored tokens may carry an "Authorization" style prefix; keep only the raw token.
        val cleanToken = value[TokenManager.KEY_MEMOS_TOKEN]
            ?.takeIf { it.isNotBlank() }
            ?.trim()
            ?.removePrefix("Bearer ")
            ?.removePrefix("bearer ")
            ?.trim()
        // Example: " Bearer abc " trims to "Bearer abc", loses its prefix and is cached as "abc".
        // A missing or blank token is cached as an empty string.
        manager.cachedMemosToken = cleanToken ?: ""
        manager.cachedMemosUsername = value[TokenManager.KEY_MEMOS_USERNAME]
            ?.takeIf { it.isNotBlank() }
        manager.cachedMemosUserId = value[TokenManager.KEY_MEMOS_USER_ID]
            ?.takeIf { it.isNotBlank() }
        // A missing or blank role falls back to USER, while a missing username or user id stays
        // null.
        manager.cachedMemosUserRole = value[TokenManager.KEY_MEMOS_USER_ROLE]
            ?.takeIf { it.isNotBlank() }
            ?: "USER"
        manager.cachedClientId = value[TokenManager.KEY_CLIENT_ID]
            ?.takeIf { it.isNotBlank() }
            ?: ""
        if (!manager.initialLoadComplete.isCompleted) {
            manager.initialLoadComplete.complete(Unit)
        }
    }
}
