/*
 * Decides the fate of a queued offline feedback action: done, retry later, permanent failure, or
 * drop. processFeedbackAction decodes the stored JSON payload. When a client sync key is present,
 * it pages through the remote feedback list for an item already created with that key, and submits
 * only when none is found. That way, a retry after a lost response does not create a duplicate.
 * Failure text goes out through the onFailureNote callback, and companion helpers build attachment
 * dedupe keys and keep a bounded error history string.
 */
package online.rendatra.hub.core.sync

import android.util.Log
import dagger.Lazy
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import online.rendatra.hub.core.database.PendingActionEntity
import online.rendatra.hub.data.api.FeedbackApiService
import online.rendatra.hub.data.model.FeedbackItem
import online.rendatra.hub.data.model.FeedbackRequest
import online.rendatra.hub.data.model.MemoAttachmentDto
import org.json.JSONObject
import retrofit2.HttpException

/**
 * Both dependencies default to null; processFeedbackAction answers TransientRetry when either is
 * missing, so the action stays queued instead of being lost.
 */
@Singleton
class OfflineSyncEngine @Inject constructor(
    private val feedbackApi: Lazy<FeedbackApiService>? = null,
    private val json: Json? = null
) {

    companion object {
        private const val TAG = "OfflineSyncEngine"
        /**
         * Lookback limits: at most 20 pages of 100 items, so about 2000 remote items, and no more
         * than 3 seconds spent paging.
         */
        private const val FEEDBACK_RECONCILIATION_LIMIT = 100
        private const val FEEDBACK_RECONCILIATION_MAX_PAGES = 20
        private const val FEEDBACK_RECONCILIATION_MAX_DURATION_MS = 3_000L
        /**
         * isPermanentClientError keeps these 4xx codes retryable, but classifyException checks
         * isUnrecoverable first, so a 404 HttpException still ends as Drop.
         */
        private val RETRYABLE_HTTP_CODES = setOf(401, 403, 404, 408, 429)

        /**
         * The index prefix keeps two attachments with the same name apart, e.g. index 2 with
         * filename "a.png" and no externalLink gives "2|a.png".
         */
        internal fun attachmentDedupeKey(index: Int, att: MemoAttachmentDto): String {
            val natural = att.externalLink ?: att.filename ?: att.name ?: ""
            return "$index|$natural"
        }

        /**
         * Appends newError to a " | "-joined history and skips it when it is already a segment or
         * part of the last one. For example, "timeout" plus "HTTP 500" gives "timeout | HTTP 500".
         * When the join exceeds maxLength, it keeps only the first and last segments around "...",
         * and failing that, the truncated last segment.
         */
        internal fun mergeErrorHistory(previousError: String?, newError: String?, maxLength: Int = 600): String? {
            // A blank new error leaves the trimmed previous history, or null when that is blank
            // too.
            val normalizedNew = newError?.trim()?.takeIf { it.isNotBlank() } ?: return previousError?.trim()?.takeIf { it.isNotBlank() }
            val normalizedPrevious = previousError?.trim()?.takeIf { it.isNotBlank() } ?: return normalizedNew.take(maxLength)

            val segments = normalizedPrevious
                .split(" | ")
                .map { it.trim() }
                .filter { it.isNotBlank() && it != "..." }
                .toMutableList()

            if (segments.contains(normalizedNew) || segments.lastOrNull()?.contains(normalizedNew) == true) {
                return normalizedPrevious
            }

            segments += normalizedNew
            val merged = segments.joinToString(" | ")
            if (merged.length <= maxLength) return merged

            val first = segments.first()
            val last = segments.last()
            // Happens when the previous history held only placeholder text, leaving the new error
            // as the sole segment.
            if (first == last) return first.take(maxLength)

            val condensed = "$first | ... | $last"
            return if (condensed.length <= maxLength) condensed else last.take(maxLength)
        }
    }

    /**
     * Classifies exception types for sync framework: prerequisite-wait,
     * drop, permanent failure, and transient retry.
     */
    private fun classifyException(e: Exception): SyncOutcome {
        // Order matters: a prerequisite wait wins over everything, and Drop is tested before the
        // 4xx range check.
        return when {
            e is PrerequisitePendingException -> SyncOutcome.PrerequisiteWait
            isUnrecoverable(e) -> SyncOutcome.Drop
            isPermanentClientError(e) -> SyncOutcome.PermanentFailure
            else -> SyncOutcome.TransientRetry
        }
    }

    /** Recognized unrecoverable exceptions. */
    private fun isUnrecoverable(e: Exception): Boolean = when (e) {
        is HttpException -> e.code() == 404  // 消息不存在，删除
        else -> false
    }

    /**
     * Client-side errors that will not become valid without a payload change.
     * Keep auth, not-found, timeout, and rate-limit responses retryable.
     */
    private fun isPermanentClientError(e: Exception): Boolean = when (e) {
        is SerializationException, is IllegalArgumentException -> true
        is HttpException -> e.code() in 400..499 && e.code() !in RETRYABLE_HTTP_CODES
        else -> false
    }

    private suspend fun processFeedbackAction(
        action: PendingActionEntity,
        onFailureNote: (String) -> Unit = {}
    ): SyncOutcome {
        // The lazy service is resolved only here, at processing time.
        val api = feedbackApi?.get() ?: return run {
            Log.w(TAG, "[SyncQueue] FeedbackApiService or Json not provided, cannot process FEEDBACK action")
            SyncOutcome.TransientRetry
        }
        if (json == null) {
            Log.w(TAG, "[SyncQueue] FeedbackApiService or Json not provided, cannot process FEEDBACK action")
            return SyncOutcome.TransientRetry
        }
        // A blank payload can never be decoded, so the action is dropped rather than retried
        // forever.
        if (action.payloadJson.isBlank()) {
            Log.w(TAG, "[SyncQueue] FEEDBACK action ${action.actionId} has empty payload, dropping")
            return SyncOutcome.Drop
        }

        // A payload that fails to decode will fail the same way on every retry, hence
        // PermanentFailure.
        val request: FeedbackRequest = try {
            json.decodeFromString(FeedbackRequest.serializer(), action.payloadJson)
        } catch (e: Exception) {
            Log.e(TAG, "[SyncQueue] Failed to deserialize FEEDBACK action payload: ${e.message}", e)
            return SyncOutcome.PermanentFailure
        }
        // The key read from the raw JSON takes precedence over the decoded one; if the raw parse
        // throws or the key is blank, the decoded value is used.
        val payloadSyncKey = try {
            JSONObject(action.payloadJson).optString("clientSyncKey").takeIf { it.isNotBlank() }
        } catch (_: Exception) {
            null
        }
        val clientSyncKey = payloadSyncKey ?: request.clientSyncKey
        // Look for feedback already created with the same sync key before submitting again.
        if (!clientSyncKey.isNullOrBlank()) {
            try {
                val deadlineMs = System.currentTimeMillis() + FEEDBACK_RECONCILIATION_MAX_DURATION_MS
                var cursor: String? = null
                var page = 0
                var matched: FeedbackItem? = null
                while (page < FEEDBACK_RECONCILIATION_MAX_PAGES) {
                    val response = api.getFeedbackList(FEEDBACK_RECONCILIATION_LIMIT, cursor)
                    if (!response.isSuccessful) {
                        Log.w(
                            TAG,
                            "[SyncQueue] FEEDBACK reconciliation GET HTTP ${response.code()} for action ${action.actionId}, retrying safely"
                        )
                        onFailureNote("FEEDBACK reconciliation GET HTTP ${response.code()}")
                        return SyncOutcome.TransientRetry
                    }
                    val body = response.body()
                    // Only the current page is searched; matched is reset on each pass, and a hit
                    // stops paging at once.
                    matched = body?.items?.firstOrNull { it.clientSyncKey == clientSyncKey }
                    if (matched != null) break
                    cursor = body?.nextCursor?.takeIf { it.isNotBlank() }
                    // An absent cursor or an empty page means the end of the list, so a miss then
                    // falls through to submitting.
                    if (cursor == null || body?.items.isNullOrEmpty()) break
                    page += 1
                    // The budget is checked only after a page is read and another is expected. A
                    // slow single request is therefore not cut short, and the loop bails out with
                    // a retry instead of submitting unsure.
                    if (System.currentTimeMillis() >= deadlineMs) {
                        Log.w(
                            TAG,
                            "[SyncQueue] FEEDBACK reconciliation hit 3s time budget " +
                                "at page=$page for action ${action.actionId}, aborting lookback safely"
                        )
                        onFailureNote("FEEDBACK reconciliation time budget exceeded at page=$page")
                        return SyncOutcome.TransientRetry
                    }
                }
                // Running out of pages without a match is only logged; the code then submits
                // anyway.
                if (matched == null && cursor != null && page >= FEEDBACK_RECONCILIATION_MAX_PAGES) {
                    Log.w(
                        TAG,
                        "[SyncQueue] FEEDBACK reconciliation reached max page limit " +
                            "($page) for action ${action.actionId}"
                    )
                }
                matched?.let {
                    Log.i(TAG, "[SyncQueue] FEEDBACK reconciliation match found for action ${action.actionId} with remote id ${it.id}, recovering without duplicate create")
                    return SyncOutcome.Success
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "[SyncQueue] FEEDBACK reconciliation GET failed for action ${action.actionId}: ${e.message}, retrying safely")
                onFailureNote(e.localizedMessage ?: e.message ?: "FEEDBACK reconciliation GET failed")
                return SyncOutcome.TransientRetry
            }
        }

        // The key is copied into the request only when the decoded request lacked one, so the
        // submitted item carries the same key the lookback searches for.
        val normalizedRequest = if (request.clientSyncKey.isNullOrBlank() && !clientSyncKey.isNullOrBlank()) {
            request.copy(clientSyncKey = clientSyncKey)
        } else {
            request
        }

        return try {
            val response = api.submitFeedback(normalizedRequest)
            // Success needs both HTTP success and an API code of 0. For example, HTTP 200 with
            // apiCode 5 reaches the else branch and, since 200 is outside 400..499, becomes
            // TransientRetry.
            if (response.isSuccessful && response.body()?.code == 0) {
                val id = response.body()?.data?.id
                Log.i(TAG, "[SyncQueue] FEEDBACK action ${action.actionId} synced successfully: $id")
                SyncOutcome.Success
            } else {
                val code = response.code()
                val apiCode = response.body()?.code ?: 0
                Log.w(TAG, "[SyncQueue] FEEDBACK action ${action.actionId} failed: HTTP $code, apiCode=$apiCode")
                onFailureNote("FEEDBACK submit HTTP $code (apiCode=$apiCode)")
                // Unlike RETRYABLE_HTTP_CODES, this check treats 401, 403 and 404 as permanent;
                // only 408 and 429 among 4xx codes are retried, and 5xx codes always are.
                if (code in 400..499 && code != 408 && code != 429) {
                    SyncOutcome.PermanentFailure
                } else {
                    SyncOutcome.TransientRetry
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "[SyncQueue] FEEDBACK action ${action.actionId} network error: ${e.message}")
            onFailureNote(e.localizedMessage ?: e.message ?: "FEEDBACK network error")
            SyncOutcome.TransientRetry
        }
    }
}
