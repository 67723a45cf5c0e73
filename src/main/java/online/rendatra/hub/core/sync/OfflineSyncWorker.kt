package online.rendatra.hub.core.sync

import android.content.Context
import androidx.hilt.work.HiltWorker
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

@HiltWorker
class OfflineSyncWorker @AssistedInject constructor(
    @Assisted private val appContext: Context,
    @Assisted workerParams: WorkerParameters,
    private val syncEngine: OfflineSyncEngine,
) : CoroutineWorker(appContext, workerParams) {

    /**
     * A run that finds another already active returns success at once, relying on the active run
     * to pick up the work through its rerun flag.
     */
    override suspend fun doWork(): Result {
        return executeWithRerunLoop {
            syncEngine.processPendingQueue()
        }
    }

    companion object {
        private const val UNIQUE_WORK_NAME = "OfflineSyncWork"
        private const val MAX_RERUN_PASSES = 5
        private val isRunning = AtomicBoolean(false)
        private val rerunRequested = AtomicBoolean(false)
        private val workerStateLock = Any()

        /**
         * Sets the flag only while a run is active, so a request made between runs leaves nothing
         * behind for a later run.
         */
        internal fun markRerunIfRunning() {
            synchronized(workerStateLock) {
                if (isRunning.get()) {
                    rerunRequested.set(true)
                }
            }
        }

        // Only one run at a time; a run that starts while another is active just asks the active one to rerun.
        internal suspend fun executeWithRerunLoop(runPass: suspend () -> SyncResult): Result {
            synchronized(workerStateLock) {
                if (!isRunning.compareAndSet(false, true)) {
                    rerunRequested.set(true)
                    return Result.success()
                }
            }

            var completed = false
            try {
                var completedPasses = 0
                // Requests made before this pass starts are covered by it, so they are cleared
                // here.
                rerunRequested.set(false)
                var result = runPass()

                while (true) {
                    // A retryable error ends the loop at once and drops any pending rerun request,
                    // since the retry runs the queue again anyway; the finally block releases the
                    // run so that the retry is not taken for an active one.
                    if (result.hasRetryableErrors) {
                        rerunRequested.set(false)
                        return Result.retry()
                    }

                    completedPasses++
                    var shouldRetry = false
                    val shouldRunAgain = synchronized(workerStateLock) {
                        // At most five passes per run; with MAX_RERUN_PASSES = 5, a request after
                        // the fifth pass becomes a retry instead.
                        val shouldRun = completedPasses < MAX_RERUN_PASSES && rerunRequested.getAndSet(false)
                        if (!shouldRun) {
                            // At the pass limit a pending rerun request is handed back to WorkManager as a retry
                            shouldRetry = completedPasses >= MAX_RERUN_PASSES && rerunRequested.getAndSet(false)
                            // Cleared inside the lock so a concurrent markRerunIfRunning cannot set
                            // the flag after this check and be lost; a retry starts a new run.
                            isRunning.set(false)
                        }
                        shouldRun
                    }
                    if (!shouldRunAgain) {
                        completed = true
                        return if (shouldRetry) Result.retry() else Result.success()
                    }
                    // Clearing again here covers requests that came in before this next pass
                    // starts.
                    rerunRequested.set(false)
                    result = runPass()
                }
            } catch (exception: Exception) {
                if (exception is CancellationException) throw exception
                return Result.retry()
            } finally {
                // Only paths that did not release the flag themselves clear it here, including
                // cancellation, failed passes and retryable errors.
                if (!completed) {
                    synchronized(workerStateLock) { isRunning.set(false) }
                }
            }
        }

        fun schedule(context: Context, forceReplace: Boolean = false) {
            // Marked before enqueueing because KEEP ignores the new request while a run exists;
            // the flag makes that run go again.
            if (!forceReplace) markRerunIfRunning()
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            val work = OneTimeWorkRequestBuilder<OfflineSyncWorker>()
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
                .build()
            val policy = if (forceReplace) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP
            WorkManager.getInstance(context).enqueueUniqueWork(
                UNIQUE_WORK_NAME,
                policy,
                work,
            )
        }
    }
}
