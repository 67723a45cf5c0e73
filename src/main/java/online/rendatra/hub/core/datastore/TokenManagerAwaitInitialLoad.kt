/*
 * Suspends until the first preferences snapshot is cached or loading has ended.
 */
package online.rendatra.hub.core.datastore

internal suspend fun TokenManager.awaitInitialLoad() {
    initialLoadComplete.await()
}
