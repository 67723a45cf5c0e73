/*
 * Drains the queue of pending offline actions under a shared mutex, sending each action by entity
 * type to a handler that returns a SyncOutcome, then deleting, keeping, retrying or dead-lettering
 * it. Handlers can report a failure note through a callback, and thrown exceptions are mapped to
 * outcomes, except cancellation, which propagates. Transient and permanent failures draw on
 * separate retry budgets, with transient counts held both in memory and on the stored action.
 * Per-pass totals are returned in a SyncResult.
 */
package online.rendatra.hub.core.sync

import android.util.Log
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import online.rendatra.hub.core.database.PendingActionDao

private const val TAG = "OfflineSyncEngine"
private const val DEFAULT_MAX_RETRY = 8
private const val MAX_TRANSIENT_RETRY_LIMIT = 50
/**
 * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, so seven days measured from the action's createdAt.
 */
private const val TRANSIENT_RETRY_TTL_MS = 7 * 24 * 60 * 60 * 1000L

@Singleton
class OfflineSyncEngine @Inject constructor(
    private val pendingActionDao: PendingActionDao,
    private val syncMutex: Mutex
) {

    // In-memory transient retry counters, keyed by action id
    private val transientRetryCounts = ConcurrentHashMap<Long, Int>()

    // Locks the sync mutex, runs every pending action and returns the summary.
    suspend fun processPendingQueue(): SyncResult = syncMutex.withLock {
        // Holding the mutex for the whole pass keeps two passes through this method from reading
        // and deleting the same actions at once.
        val actions = pendingActionDao.getAllPendingActions()
        if (actions.isEmpty()) {
            return@withLock SyncResult()
        }

        val localIdMap = mutableMapOf<Long, String>()

        // Local ids of todos whose creation is still queued
        val pendingTodoCreateLocalIds = actions
            .asSequence()
            .filter { it.entityType == "TODO" && it.actionType == "CREATE" }
            .map { it.localEntityId }
            .toMutableSet()

        var synced = 0
        var dropped = 0
        var failed = 0
        // A Ref is used because moveToDeadLetter receives it and the final SyncResult reads its
        // element.
        val deadLetterCount = Ref.IntRef()
        var waiting = 0
        var requiresRetry = false

        for (action in actions) {
            // Handlers set failureNote through the lambda below; it is only used as a fallback
            // error text after the exception's message.
            var failureNote: String? = null
            val setFailureNote: (String) -> Unit = { failureNote = it }
            var exception: Exception? = null

            val outcome = try {
                when (action.entityType) {
                    "FEEDBACK" -> processFeedbackAction(action, setFailureNote)
                    "MEMO" -> processMemoAction(action, setFailureNote)
                    "TODO" -> processTodoAction(action, localIdMap, pendingTodoCreateLocalIds, setFailureNote)
                    else -> SyncOutcome.Drop
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so a cancelled coroutine stops rather than being
                // counted as a failed action.
                if (e is CancellationException) throw e
                exception = e
                classifyException(e)
            }

            Log.i(TAG, "[SyncQueue] actionId=${action.actionId} entity=${action.entityType} action=${action.actionType} outcome=$outcome")

            when (outcome) {
                SyncOutcome.Success -> {
                    pendingActionDao.deleteActionById(action.actionId)
                    transientRetryCounts.remove(action.actionId)

                    if (action.entityType == "TODO" && action.actionType == "CREATE") {
                        pendingTodoCreateLocalIds.remove(action.localEntityId)
                    }
                    synced++
                }
                SyncOutcome.Drop -> {
                    Log.w(TAG, "[SyncQueue] Dropping unrecoverable action ${action.actionId} (${action.entityType}/${action.actionType})")
                    pendingActionDao.deleteActionById(action.actionId)
                    transientRetryCounts.remove(action.actionId)
                    if (action.entityType == "TODO" && action.actionType == "CREATE") {
                        pendingTodoCreateLocalIds.remove(action.localEntityId)
                    }
                    if (action.entityType == "MEMO") {
                        // Files referenced by other queued actions are collected first so deleting
                        // this memo's temp files leaves theirs in place.
                        val protectedPaths = collectActiveMemoFilePaths(excludingActionIds = setOf(action.actionId))
                        cleanupMemoTempFiles(action, protectedPaths)
                    }
                    dropped++
                }
                // Waiting neither changes retry counts nor sets requiresRetry.
                SyncOutcome.PrerequisiteWait -> {
                    waiting++
                    Log.d(TAG, "[SyncQueue] Prerequisite pending for action ${action.actionId}: waiting without retry budget penalty")
                }
                SyncOutcome.TransientRetry -> {
                    // A stored count of 0 falls back to parsing the count out of lastError.
                    val currentRetryCount = if (action.transientRetryCount > 0) action.transientRetryCount else parseLegacyTransientCount(action.lastError)
                    // Taking the larger of memory and storage, e.g. stored 3 and in-memory 5,
                    // gives 6.
                    val nextTransient = maxOf(transientRetryCounts[action.actionId] ?: 0, currentRetryCount) + 1
                    transientRetryCounts[action.actionId] = nextTransient
                    
                    val elapsedSinceCreation = System.currentTimeMillis() - action.createdAt
                    val errorMessage = exception?.localizedMessage ?: failureNote ?: "Transient network error"

                    if (nextTransient >= MAX_TRANSIENT_RETRY_LIMIT) {
                        Log.e(TAG, "[SyncQueue] Action ${action.actionId} reached MAX_TRANSIENT_RETRY_LIMIT ($MAX_TRANSIENT_RETRY_LIMIT), moved to DEAD LETTER")
                        moveToDeadLetter(pendingTodoCreateLocalIds, deadLetterCount, action, exception?.localizedMessage ?: failureNote ?: "Exceeded maximum transient retry attempts")
                    } else if (elapsedSinceCreation > TRANSIENT_RETRY_TTL_MS && nextTransient >= 3) {
                        Log.e(TAG, "[SyncQueue] Action ${action.actionId} exceeded 7 days limit and failed $nextTransient times, moved to DEAD LETTER")
                        moveToDeadLetter(pendingTodoCreateLocalIds, deadLetterCount, action, "超过 7 天且连续重试 $nextTransient 次未能同步: $errorMessage")
                    } else {
                        requiresRetry = true
                        val mergedHistory = mergeErrorHistory(action.lastError, errorMessage)
                        pendingActionDao.updateTransientRetry(action.actionId, nextTransient, mergedHistory)
                    }
                }
                SyncOutcome.PermanentFailure -> {
                    // Only this branch uses retryCount, e.g. a stored 7 becomes 8, which reaches
                    // DEFAULT_MAX_RETRY.
                    val newRetryCount = action.retryCount + 1
                    if (newRetryCount >= DEFAULT_MAX_RETRY) {
                        Log.e(TAG, "[SyncQueue] Action ${action.actionId} reached MAX_RETRY_COUNT ($DEFAULT_MAX_RETRY), moved to DEAD LETTER")
                        moveToDeadLetter(pendingTodoCreateLocalIds, deadLetterCount, action, exception?.localizedMessage ?: failureNote ?: "Permanent client error")
                    } else {
                        requiresRetry = true
                        // failed counts only permanent failures kept for retry; transient retries
                        // and dead-lettered actions are not included.
                        failed++
                        val mergedHistory = mergeErrorHistory(action.lastError, exception?.localizedMessage ?: failureNote)
                        pendingActionDao.updateRetry(action.actionId, mergedHistory)
                    }
                }
            }
        }

        // Arguments are positional: total actions, synced, dropped, failed, dead-lettered,
        // waiting, and whether a retry is needed.
        SyncResult(
            actions.size,
            synced,
            dropped,
            failed,
            deadLetterCount.element,
            waiting,
            requiresRetry
        )
    }

}
