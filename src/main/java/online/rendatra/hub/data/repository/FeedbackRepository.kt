/*
 * Submits feedback to the server and reads feedback lists back. submitFeedback fills in the client
 * id, time and sync key, sends the request once through trySubmitOnce and classifies the reply
 * with interpretResponse. A rate-limit result triggers one delayed retry. A thrown network error,
 * a null classification or a second null result serializes the prepared request into the offline
 * sync engine as a FEEDBACK/CREATE action. getFeedbackPage wraps list fetches in a Result,
 * getFeedbackList maps that page to its items, and submitDirect calls the API with no fallback.
 */
package online.rendatra.hub.data.repository

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.delay
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import online.rendatra.hub.core.datastore.TokenManager
import online.rendatra.hub.core.sync.OfflineSyncEngine
import online.rendatra.hub.data.api.FeedbackApiService
import online.rendatra.hub.data.model.FeedbackItem
import online.rendatra.hub.data.model.FeedbackListResponse
import online.rendatra.hub.data.model.FeedbackRequest
import online.rendatra.hub.data.model.FeedbackResponse
import retrofit2.Response

/**
 * Offline-First 策略：
 *    1. 优先尝试直接调用服务端 HTTP 接口
 *    2. 如果网络异常或服务端错误（如 5xx），转入离线队列 OfflineSyncEngine
 */
@Singleton
class FeedbackRepository @Inject constructor(
    internal val apiService: FeedbackApiService,
    private val tokenManager: TokenManager,
    private val offlineSyncEngine: OfflineSyncEngine,
    private val json: Json,
) {
    /**
     * 提交反馈（Offline-First）：优先直接调用服务端，失败则进离线队列。
     * 仅服务端/网络不可用时入队，不因业务错误入队。
     */
    suspend fun submitFeedback(request: FeedbackRequest): FeedbackSubmitResult {
        // A missing or blank client id is taken from the token manager, and the resolved value is
        // also used as localEntityId when the request is queued.
        val clientId = request.clientId?.takeIf { it.isNotBlank() }
            ?: tokenManager.getOrCreateClientId()

        val clientTime = request.clientTime?.takeIf { it.isNotBlank() }
            ?: formatCurrentIsoTime()

        // A random sync key is made only when none is supplied. The single prepared copy is reused
        // for the retry and the offline payload, so every attempt carries the same key.
        val clientSyncKey = request.clientSyncKey?.takeIf { it.isNotBlank() }
            ?: UUID.randomUUID().toString()

        val prepared = request.copy(
            clientId = clientId,
            clientTime = clientTime,
            clientSyncKey = clientSyncKey,
        )

        // 第一次直接上传请求
        val response = trySubmitOnce(prepared)
        if (response != null) {
            val interpreted = interpretResponse(response)

            // Only a RateLimited classification gets a retry; Success, Blocked, FieldError and
            // Error return at once.
            if (interpreted is FeedbackSubmitResult.RateLimited) {
                // 遇到频控：解析等待时间后只重试 1 次
                val waitSeconds = response.headers()["Retry-After"]
                    ?.toLongOrNull()
                    ?.coerceIn(1, 3)
                    ?: 3L

                // The wait comes from the Retry-After header, clamped to 1–3 seconds. A header of
                // 10 waits 3000 ms, 0 waits 1000 ms, and a missing or non-numeric value defaults
                // to 3000 ms.
                delay(waitSeconds * 1000L)

                // 只自动重试 1 次
                val secondResponse = trySubmitOnce(prepared)
                if (secondResponse != null) {
                    val secondInterpreted = interpretResponse(secondResponse)
                    // Any non-null second result is returned, including another RateLimited. Only
                    // a null result, or a thrown error on the retry, falls through to the queue.
                    if (secondInterpreted != null) {
                        return secondInterpreted
                    }
                    // 第二次仍然失败也进离线队列
                }
            } else if (interpreted != null) {
                // 业务结果（成功或不可重试错误），直接返回
                return interpreted
            }
            // interpreted == null：服务端错误（如 5xx），走离线队列
        }

        // Fallback：网络异常、服务端错误或频控重试失败，放入离线队列
        val payload = json.encodeToString(FeedbackRequest.serializer(), prepared)
        val queuedAction = offlineSyncEngine.enqueueAction(
            entityType = "FEEDBACK",
            actionType = "CREATE",
            localEntityId = clientId,
            payloadJson = payload,
        )

        // The value returned by enqueueAction becomes the actionId.
        return FeedbackSubmitResult.QueuedOffline(actionId = queuedAction)
    }

    private suspend fun trySubmitOnce(request: FeedbackRequest): Response<FeedbackResponse>? =
        try {
            apiService.submitFeedback(request)
        } catch (err: Exception) {
            // Cancellation is rethrown so that a cancelled coroutine does not end in an offline
            // enqueue.
            if (err is CancellationException) throw err
            Log.w(TAG, "Direct submitFeedback network error, falling back to offline queue: ${err.message}")
            null
        }

    /**
     * Returns null for replies that the caller should queue offline rather than report.
     */
    private fun interpretResponse(response: Response<FeedbackResponse>): FeedbackSubmitResult? {
        if (response.isSuccessful) {
            val body = response.body()
            // A 2xx reply counts as success only when the body code is 0. For example, HTTP 200
            // with body code 40001 falls through and becomes a FieldError.
            if (body?.code == 0) {
                return FeedbackSubmitResult.Success(
                    id = body.data?.id ?: "",
                    url = body.data?.url ?: "",
                    duplicate = body.duplicate == true,
                )
            }
        }

        val code = response.code()
        // Reading the error body may throw; in that case it is treated as empty.
        val errorBodyString = try {
            response.errorBody()?.string().orEmpty()
        } catch (_: Exception) {
            ""
        }

        // A blank or unparsable error body falls back to the normal body, which is how 2xx replies
        // with a non-zero code get classified.
        val errorBody = try {
            if (errorBodyString.isNotBlank()) {
                json.decodeFromString<FeedbackResponse>(errorBodyString)
            } else {
                response.body()
            }
        } catch (_: Exception) {
            response.body()
        }

        // With no usable body, bizCode is 0 and the HTTP status decides. A 503 with no body
        // reaches the else branch and is queued, and so does a 200 whose body is null.
        val bizCode = errorBody?.code ?: 0
        val msg = errorBody?.message?.takeIf { it.isNotBlank() } ?: "提交失败 (HTTP $code)"

        // Business codes are checked before HTTP status, so a 429 whose body carries 40002 yields
        // Blocked, not RateLimited.
        return when {
            bizCode == 40002 -> FeedbackSubmitResult.Blocked(msg)
            bizCode == 40001 -> FeedbackSubmitResult.FieldError(
                field = errorBody?.field.orEmpty(),
                message = msg,
            )

            code == 429 || bizCode == 42901 -> FeedbackSubmitResult.RateLimited(msg)
            code in 400..499 -> FeedbackSubmitResult.Error(msg)

            else -> {
                Log.w(TAG, "Server error HTTP $code, enqueuing offline action")
                null
            }
        }
    }

    /**
     * 直接提交（不进离线队列）
     */
    suspend fun submitDirect(request: FeedbackRequest): Response<FeedbackResponse> {
        // Network exceptions propagate to the caller.
        return apiService.submitFeedback(request)
    }

    /**
     * 获取反馈列表（直接调用服务端）
     */
    suspend fun getFeedbackPage(
        limit: Int = 50,
        cursor: String? = null,
        status: String? = null,
        type: String? = null,
        since: String? = null,
    ): Result<FeedbackListResponse> {
        return try {
            val response = apiService.getFeedbackList(limit, cursor, status, type, since)

            if (!response.isSuccessful) {
                error("获取反馈列表失败 (HTTP ${response.code()})")
            }

            val body = response.body() ?: error("响应体为空")

            if (body.code != 0) {
                error("获取反馈列表失败 (code=${body.code})")
            }

            Result.success(body)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    /**
     * A failure from getFeedbackPage passes through unchanged.
     */
    suspend fun getFeedbackList(
        limit: Int = 50,
        cursor: String? = null,
        status: String? = null,
        type: String? = null,
        since: String? = null,
    ): Result<List<FeedbackItem>> = getFeedbackPage(limit, cursor, status, type, since)
        .map { it.items }

    companion object {
        private const val TAG = "FeedbackRepository"

        /**
         * Format current time as ISO 8601 string for the API.
         * Format: yyyy-MM-ddTHH:mm:ss+08:00
         */
        fun formatCurrentIsoTime(): String {
            // A new formatter is built on each call, so no SimpleDateFormat instance is shared
            // between threads.
            val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("GMT+8")
            }
            return formatter.format(Date())
        }
    }
}
