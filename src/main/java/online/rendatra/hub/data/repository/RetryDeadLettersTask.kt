/*
 * Hands a retry run to the repository's sync engine and returns the SyncResult that
 * processPendingQueue produces.
 */
package online.rendatra.hub.data.repository

import kotlinx.coroutines.CoroutineScope
import online.rendatra.hub.core.sync.SyncResult

/** 重试死信：交由同步引擎处理待同步队列 */
internal class RetryDeadLettersTask(
    private val repository: TodoRepository
) {
    suspend operator fun invoke(scope: CoroutineScope): SyncResult =
        repository.syncEngine.processPendingQueue()
}
