/*
 * Keeps the cache in sync by collecting the DataStore data flow, which stays suspended for as long
 * as the caller's coroutine is active.
 */
package online.rendatra.hub.core.datastore

import android.content.Context

internal suspend fun TokenManager.loadInitialPreferences(context: Context) {
    try {
        context.dataStore.data.collect(TokenManagerPrefsCollector(this))
    } finally {
        // Never leave waiters hanging, even if collection fails.
        if (!initialLoadComplete.isCompleted) {
            initialLoadComplete.complete(Unit)
        }
    }
}
