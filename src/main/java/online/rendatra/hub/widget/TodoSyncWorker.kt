package online.rendatra.hub.widget

import android.content.Context
import androidx.glance.appwidget.updateAll
import androidx.hilt.work.HiltWorker
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import java.io.IOException
import java.util.concurrent.CancellationException
import online.rendatra.hub.data.repository.TodoRepository
import retrofit2.HttpException

/**
 * Worker that pulls the latest fast todo list and then forces every Glance widget
 * instance to re-render.
 */
@HiltWorker
class TodoSyncWorker @AssistedInject constructor(
    @Assisted private val appContext: Context,
    @Assisted workerParams: WorkerParameters,
    private val todoRepository: TodoRepository,
) : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        return try {
            val result = todoRepository.fetchFastTodos()
            if (result.isFailure) {
                classifyFailure(result.exceptionOrNull(), runAttemptCount)
            } else {
                // Widgets are redrawn only after a successful fetch, so a failure leaves the last
                // rendering in place.
                TodoGlanceWidget().updateAll(appContext)
                Result.success()
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown, never treated as a failure.
            throw e
        } catch (e: Exception) {
            // Any other thrown exception goes through the same retry rules as a failed Result.
            classifyFailure(e, runAttemptCount)
        }
    }

    companion object {
        const val MAX_RETRY_ATTEMPTS = 3

        /**
         * Decide between retry and permanent failure, with attempt-count backstop:
         *   - Unknown error, network error, 5xx / 408 / 429 → retry (until backstop)
         *   - Other errors → failure
         *   - Backstop hit → failure
         */
        internal fun classifyFailure(error: Throwable?, runAttemptCount: Int): Result =
            when {
                // Checked first, so even a retryable error fails once runAttemptCount reaches 3,
                // e.g. the fourth run.
                runAttemptCount >= MAX_RETRY_ATTEMPTS -> Result.failure()
                // A failed Result with no exception is treated as transient.
                error == null -> Result.retry()
                error is IOException -> Result.retry()
                error is HttpException -> {
                    val code = error.code()
                    // Server errors, request timeout and rate limiting may clear on their own;
                    // other client errors such as 404 will not.
                    if (code >= 500 || code == 408 || code == 429) Result.retry() else Result.failure()
                }
                else -> Result.failure()
            }
    }
}
