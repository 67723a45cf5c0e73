/*
 * Loads app notices from remote JSON sources and lets an admin read, publish or clear the
 * server-side notice list. The display path is fetchActiveNotice: the companion's
 * fetchNoticeConfigFromUrls tries each source URL in turn, then notices are filtered by version
 * range, platform and time window, then by NoticeManager's local frequency check, and the highest
 * priority survivor is returned. The admin calls share one endpoint and the short-timeout client,
 * and they wrap the outcome in Result. Every network method switches to Dispatchers.IO itself,
 * because OkHttp's execute blocks the calling thread.
 */
package online.rendatra.hub.data.repository

import android.util.Log
import java.io.IOException
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import online.rendatra.hub.BuildConfig
import online.rendatra.hub.core.datastore.NoticeManager
import online.rendatra.hub.data.model.NoticeApiResponse
import online.rendatra.hub.data.model.NoticeConfigResponse
import online.rendatra.hub.data.model.NoticeDto
import online.rendatra.hub.data.model.NoticePublishRequest

@Singleton
class NoticeRepository @Inject constructor(
    private val okHttpClient: OkHttpClient,
    private val json: Json,
    private val noticeManager: NoticeManager
) {

    /** 短超时客户端（连接 3 秒、读取 4 秒），派生自 okHttpClient */
    private val fastClient: OkHttpClient by lazy {
        // newBuilder keeps the injected client's connection pool and interceptors and only
        // overrides the timeouts; lazy delays building it until the first request.
        okHttpClient.newBuilder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(4, TimeUnit.SECONDS)
            .build()
    }

    /**
     * 从配置 URL 获取公告（主域名 + IP 备用），返回优先级最高的一条可见公告。
     */
    suspend fun fetchActiveNotice(): NoticeDto? = withContext(Dispatchers.IO) {
        // Returns null when every source fails or cannot be parsed, so a network outage simply
        // means no notice is shown.
        val config = fetchNoticeConfigFromUrls(fastClient, json)
        if (config == null || config.notices.isEmpty()) {
            return@withContext null
        }
        val now = Instant.now()
        
        // 1. 版本/平台/时间窗口过滤
        val activeNotices = config.notices.filter { notice ->
            val filter = notice.filter
            if (filter == null) true else {
                // A null bound means no limit on that side; with VERSION_CODE 42, minVersionCode
                // 40 passes and maxVersionCode 41 fails.
                val matchMin = filter.minVersionCode?.let { BuildConfig.VERSION_CODE >= it } ?: true
                val matchMax = filter.maxVersionCode?.let { BuildConfig.VERSION_CODE <= it } ?: true
                // An empty platform list matches every platform, and case is ignored, so ["ios",
                // "Android"] matches.
                val matchPlat = filter.platforms.isEmpty() || filter.platforms.any { it.equals("ANDROID", ignoreCase = true) }
                // All four checks must hold; the time window is checked against the single now
                // captured above so every notice is judged at the same instant.
                matchMin && matchMax && matchPlat && isNoticeWithinTimeWindow(filter.startTime, filter.endTime, now)
            }
        }
        
        if (activeNotices.isEmpty()) return@withContext null
        
        // 2. 本地频次过滤
        val visibleNotices = activeNotices.filter {
            // NoticeManager gets the notice id, its frequency setting and the current version
            // code, and notices it rejects are dropped; this runs only on notices that already
            // passed the server-side filters.
            noticeManager.shouldShowNotice(it.id, it.frequency, BuildConfig.VERSION_CODE)
        }
        
        // On a priority tie maxByOrNull keeps the first one in config order.
        if (visibleNotices.isEmpty()) return@withContext null
        
        // 3. 按优先级返回最高的一条
        visibleNotices.maxByOrNull { it.priority }
    }

    /**
     * 从管理 API 获取完整公告配置（不做过滤）。
     * 优先按 NoticeApiResponse 包装解析，失败时按裸 NoticeConfigResponse 解析。
     */
    suspend fun fetchOnlineNoticeConfig(): Result<NoticeConfigResponse> =
        withContext(Dispatchers.IO) {
            try {
                val request = Request.Builder()
                    .url(NOTICE_API_URL)
                    .header("Cache-Control", "no-cache")
                    .header("Pragma", "no-cache")
                    .get()
                    .build()
                Result.success(fastClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        throw IOException("HTTP ${response.code}: ${response.message}")
                    }
                    val body = response.body?.string() ?: throw IOException("Empty response body")
                    try {
                        // If the wrapper parses but carries null data, an empty config with
                        // version 1 is returned instead of a failure.
                        json.decodeFromString<NoticeApiResponse>(body).data
                            ?: NoticeConfigResponse(version = 1, notices = emptyList())
                    } catch (e: Exception) {
                        // If the bare form also fails to parse, that exception reaches the outer
                        // catch and becomes Result.failure.
                        json.decodeFromString<NoticeConfigResponse>(body)
                    }
                })
            } catch (e: CancellationException) {
                // Cancellation is rethrown before the Throwable catch so the coroutine still
                // cancels and is not reported as an ordinary failure.
                throw e
            } catch (e: Throwable) {
                Result.failure(e)
            }
        }

    /**
     * 向管理 API 提交（上线）一条新公告。
     */
    suspend fun publishNotice(
        requestDto: NoticePublishRequest,
        adminToken: String
    ): Result<String> = withContext(Dispatchers.IO) {
        try {
            val bodyText = json.encodeToString(NoticePublishRequest.serializer(), requestDto)
            val mediaType = "application/json; charset=utf-8".toMediaType()
            val requestBody = bodyText.toRequestBody(mediaType)

            val request = Request.Builder()
                .url(NOTICE_API_URL)
                .header("X-Notice-Token", adminToken)
                .header("Content-Type", "application/json")
                .post(requestBody)
                .build()

            Result.success(fastClient.newCall(request).execute().use { response ->
                val responseText = response.body?.string() ?: ""
                if (!response.isSuccessful) {
                    // A 401 gets a dedicated token hint; any other non-2xx status shows the code
                    // plus the raw response text.
                    val hint = when (response.code) {
                        401 -> "管理员口令无效或已过期，请检查 Token 设置"
                        else -> "发布失败 (HTTP ${response.code}): $responseText"
                    }
                    throw IOException(hint)
                }
                try {
                    val msg = json.decodeFromString<NoticeApiResponse>(responseText).message
                    // A blank or unparsable server message falls back to the fixed success text,
                    // so a 2xx response always yields success.
                    if (msg.isBlank()) "公告发布成功！全网客户端自动拉取" else msg
                } catch (e: Exception) {
                    "公告发布成功！全网客户端自动拉取"
                }
            })
        } catch (e: CancellationException) {
            // Same as in fetchOnlineNoticeConfig: cancellation propagates, everything else becomes
            // Result.failure.
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    /**
     * 清空线上所有公告（需管理员口令，与发布使用同一鉴权头）。
     */
    suspend fun clearOnlineNotices(adminToken: String): Result<String> =
        withContext(Dispatchers.IO) {
            try {
                val request = Request.Builder()
                    .url(NOTICE_API_URL)
                    .header("X-Notice-Token", adminToken)
                    .delete()
                    .build()
                Result.success(fastClient.newCall(request).execute().use { response ->
                    val responseText = response.body?.string() ?: ""
                    if (!response.isSuccessful) {
                        val hint = when (response.code) {
                            // Uses the same 401 and other-status split as publishNotice, but the
                            // texts describe taking notices offline.
                            401 -> "管理员口令无效或已过期"
                            else -> "下线失败 (HTTP ${response.code}): $responseText"
                        }
                        throw IOException(hint)
                    }
                    try {
                        val msg = json.decodeFromString<NoticeApiResponse>(responseText).message
                        // The default clear-success text is used when the server sends no usable
                        // message.
                        if (msg.isBlank()) "所有线上公告已成功下线清空" else msg
                    } catch (e: Exception) {
                        "所有线上公告已成功下线清空"
                    }
                })
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Result.failure(e)
            }
        }

    companion object {
        /**
         * 主公告接口（HTTPS）。失败或空时再拉 [BACKUP_IP_NOTICE_URL] 作为备用源（同一 JSON 结构）。
         */
        const val PRIMARY_NOTICE_URL = "https://notice-hub.example/app/notice.json"

        /** 备用直连 IP（HTTP）；主地址不可达或返回无效时使用。 */
        const val BACKUP_IP_NOTICE_URL = "http://203.0.113.10/app/notice.json"

        /** 公告管理 API：GET 拉取完整配置，POST 发布，DELETE 清空（写操作需 Token）。 */
        const val NOTICE_API_URL = "https://api.notice-hub.example/api/notice"

        /** 本地时区、无时区后缀的「空格日期时间」 */
        private val LOCAL_SPACE_DATETIME: DateTimeFormatter =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm[:ss]")

        /**
         * 解析公告中的 startTime / endTime，支持 ISO-8601 Instant、带偏移、本地 ISO 无偏移、空格日期时间（本地时区）。
         */
        internal fun parseNoticeTimestamp(raw: String): Instant? {
            val t = raw.trim()
            // A blank or whitespace-only value yields null, which isNoticeWithinTimeWindow never
            // passes in because it skips blank bounds first.
            if (t.isEmpty()) return null
            // The formats are tried from strictest to loosest: a trailing Z goes through Instant,
            // an offset such as +08:00 through OffsetDateTime, a T-separated value without an
            // offset through LocalDateTime in the device zone, and a space-separated value with
            // optional seconds through LOCAL_SPACE_DATETIME.
            return try {
                Instant.parse(t)
            } catch (e: Exception) {
                try {
                    OffsetDateTime.parse(t).toInstant()
                } catch (e: Exception) {
                    try {
                        LocalDateTime.parse(t).atZone(ZoneId.systemDefault()).toInstant()
                    } catch (e: Exception) {
                        try {
                            LocalDateTime.parse(t, LOCAL_SPACE_DATETIME).atZone(ZoneId.systemDefault()).toInstant()
                        } catch (e: Exception) {
                            // Anything matching none of the four formats gives null, not an
                            // exception.
                            null
                        }
                    }
                }
            }
        }

        /**
         * 时间窗：若配置了 startTime / endTime 则必须命中对应窗口；未配置边界则不限制该侧。
         * 边界无法解析时视为不在窗口内。
         */
        internal fun isNoticeWithinTimeWindow(
            startTime: String?,
            endTime: String?,
            now: Instant = Instant.now()
        ): Boolean {
            if (!startTime.isNullOrBlank()) {
                // An unparsable start bound hides the notice instead of ignoring the bound.
                val s = parseNoticeTimestamp(startTime) ?: return false
                // Both bounds are inclusive: now equal to the start is not before it, and now
                // equal to the end is not after it.
                if (now.isBefore(s)) return false
            }
            if (!endTime.isNullOrBlank()) {
                val e = parseNoticeTimestamp(endTime) ?: return false
                if (now.isAfter(e)) return false
            }
            return true
        }

        /**
         * 按顺序尝试各地址，返回第一个可解析的配置；默认主域名优先，失败再拉 IP。
         */
        internal fun fetchNoticeConfigFromUrls(
            client: OkHttpClient,
            json: Json,
            urls: List<String> = listOf(PRIMARY_NOTICE_URL, BACKUP_IP_NOTICE_URL)
        ): NoticeConfigResponse? {
            // List order sets the precedence; the first source that returns non-blank, parseable
            // JSON wins and later URLs are not contacted.
            for (url in urls) {
                val raw = fetchRawFromNetwork(client, url)
                // Covers both a failed request and an empty body, since fetchRawFromNetwork
                // returns null for every failure.
                if (raw.isNullOrBlank()) {
                    Log.w("NoticeRepository", "Notice source unavailable or empty: $url")
                    continue
                }
                try {
                    return json.decodeFromString<NoticeConfigResponse>(raw)
                } catch (e: Exception) {
                    // A parse error on one source is logged and the loop moves on to the next URL.
                    Log.w("NoticeRepository", "Failed to parse notice JSON from $url: ${e.message}")
                }
            }
            return null
        }

        private fun fetchRawFromNetwork(client: OkHttpClient, url: String): String? {
            return try {
                val request = Request.Builder()
                    .url(url)
                    .header("Cache-Control", "no-cache")
                    .header("Pragma", "no-cache")
                    .get()
                    .build()

                // use closes the response on every path; a non-2xx status is logged and turned
                // into null, not an exception.
                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        response.body?.string()
                    } else {
                        Log.w("NoticeRepository", "Notice HTTP ${response.code} from $url")
                        null
                    }
                }
            } catch (e: Exception) {
                // Network errors are logged and swallowed, so this helper never throws to its
                // caller.
                Log.w("NoticeRepository", "Notice request error from $url: ${e.message}")
                null
            }
        }
    }
}
