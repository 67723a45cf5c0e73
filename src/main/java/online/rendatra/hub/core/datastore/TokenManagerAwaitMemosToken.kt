/*
 * Blocks the calling thread for up to timeoutMs waiting for the initial load, and yields null on
 * timeout or Unit otherwise.
 */
package online.rendatra.hub.core.datastore

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

internal fun TokenManager.awaitMemosTokenBlockingWithTimeout(timeoutMs: Long) =
    runBlocking { withTimeoutOrNull(timeoutMs) { awaitInitialLoad() } }
