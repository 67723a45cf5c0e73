/*
 * Keeps the local queue of pending sync actions and its dead letters, and the in-process
 * bookkeeping around them. Room-style flows report pending and dead-letter counts, while retry and
 * clear calls change rows through PendingActionDao. The same calls reset the in-memory transient
 * retry counters so those counters always start again with the queue. Clearing dead letters first
 * gathers the file paths still used by the remaining MEMO actions and their local memos, so that
 * the cleanup of each cleared action can spare them. A separate in-memory map records which memo
 * names were just synced, with a time window and pruning.
 */
package online.rendatra.hub.core.sync

import android.util.Log
import dagger.Lazy
import java.io.File
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import online.rendatra.hub.core.database.MemoDao
import online.rendatra.hub.core.database.MemoEntity
import online.rendatra.hub.core.database.PendingActionDao
import online.rendatra.hub.core.database.PendingActionEntity
import online.rendatra.hub.core.database.TodoDao
import online.rendatra.hub.core.database.TodoEntity
import online.rendatra.hub.core.database.toDomain
import online.rendatra.hub.core.database.toDto
import online.rendatra.hub.core.database.toEntity
import online.rendatra.hub.core.datastore.TokenManager
import online.rendatra.hub.core.notification.TodoAlarmScheduler
import online.rendatra.hub.core.util.DateTimeUtils
import online.rendatra.hub.data.api.FeedbackApiService
import online.rendatra.hub.data.api.MemosApiService
import online.rendatra.hub.data.api.VikunjaApiService
import online.rendatra.hub.data.model.CreateAttachmentRequest
import online.rendatra.hub.data.model.CreateMemoRequest
import online.rendatra.hub.data.model.FeedbackItem
import online.rendatra.hub.data.model.FeedbackRequest
import online.rendatra.hub.data.model.MemoAttachmentDto
import online.rendatra.hub.data.model.MemoDto
import online.rendatra.hub.data.model.TodoItem
import online.rendatra.hub.data.model.UpdateMemoRequest
import online.rendatra.hub.data.model.VikunjaTaskDto
import online.rendatra.hub.data.model.preserveOrAppendSyncTag
import online.rendatra.hub.data.model.syncUrgentMarker
import online.rendatra.hub.data.model.toDomain
import online.rendatra.hub.data.model.toVikunjaDto
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.HttpException

/**
 * As a singleton, one mutex and one set of in-memory maps are shared by every caller in the
 * process.
 */
@Singleton
class OfflineSyncEngine @Inject constructor(
    private val pendingActionDao: PendingActionDao,
    private val todoDao: TodoDao,
    private val memoDao: MemoDao,
    private val vikunjaApi: VikunjaApiService,
    private val memosApi: MemosApiService,
    private val tokenManager: TokenManager,
    private val todoAlarmScheduler: TodoAlarmScheduler,
    private val feedbackApi: Lazy<FeedbackApiService>? = null,
    private val json: Json? = null
) {

    companion object {
        private const val TAG = "OfflineSyncEngine"
        private const val MAX_RETRY_COUNT = 8
        private const val MAX_TRANSIENT_RETRY_LIMIT = 50
        /**
         * 8 × 1024 × 1024 gives 8,388,608 bytes.
         */
        private const val MAX_IMAGE_FILE_SIZE_BYTES = 8L * 1024L * 1024L
        /**
         * 7 × 24 × 60 × 60 × 1000 gives 604,800,000 ms.
         */
        private const val MAX_ACTION_AGE_MILLIS = 7L * 24L * 60L * 60L * 1000L // 7天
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
         * Builds the key that matches a local attachment to an upload already recorded in the
         * payload. A link " a " with spaces returns "a". An attachment with no link and no
         * filename at index 2 returns the data class string "AttachmentDedupeKey(externalLink=,
         * filename=index-2)", so it is matched only by its position.
         */
        internal fun attachmentDedupeKey(index: Int, attachment: MemoAttachmentDto): String {
            val externalLink = attachment.externalLink?.trim().orEmpty()
            if (externalLink.isNotBlank()) return externalLink
            return AttachmentDedupeKey(
                externalLink = "",
                filename = attachment.filename ?: "index-$index",
            ).toString()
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

    // 避免并发同步
    private val syncMutex = Mutex()
    // 仅在当前进程内累计临时重试次数，重启后清零。
    private val transientRetryCounts = ConcurrentHashMap<Long, Int>()

    /**
     * 从 lastError 中解析旧格式记录的临时重试次数，解析不到时返回 0。
     */
    private fun parseLegacyTransientCount(lastError: String?): Int {
        if (lastError.isNullOrBlank()) return 0
        // For "[RETRY:4:2]" group 1 is "4", so the result is 4, and the optional second number is
        // ignored. Text with no match, or a number too large for Int, gives 0.
        val match = Regex("""\[(?:瞬态重试 #|RETRY:)(\d+)(?::\d+)?\]""").find(lastError)
        return match?.groupValues?.get(1)?.toIntOrNull() ?: 0
    }

    /**
     * 最近刚同步成功的 Memo 名称集合（name -> 同步时间），仅保存在内存中。
     */
    private val recentlySyncedMemoNames = ConcurrentHashMap<String, Long>()

    /**
     * 标记某 Memo 名刚被同步成功。
     */
    fun markMemoRecentlySynced(remoteName: String) {
        // A second sync of the same name overwrites its timestamp and does not add an entry.
        recentlySyncedMemoNames[remoteName] = System.currentTimeMillis()
    }

    /**
     * 获取同步时间不早于 [sinceMillis]（默认 30 秒前）的 Memo 名称集合。
     * 同时顺手清理超过 10 分钟的旧记录，避免 Map 无限增长。
     */
    fun getRecentlySyncedMemoNames(sinceMillis: Long = System.currentTimeMillis() - 30_000L): Set<String> {
        val now = System.currentTimeMillis()
        // 清理陈旧记录：超过 10 分钟的条目
        recentlySyncedMemoNames.entries.removeIf { now - it.value > 600_000L }
        // With the default window, a memo synced 20 s ago is returned. One synced 45 s ago is left
        // out but stays in the map until it is older than 600,000 ms.
        return recentlySyncedMemoNames
            .filterValues { it >= sinceMillis }
            .keys.toSet()
    }

    // ════════════════════════════════
    // 公开状态流
    // ════════════════════════════════

    val pendingCountFlow: Flow<Int> = pendingActionDao.getPendingCountFlow()
    val deadLetterCountFlow: Flow<Int> = pendingActionDao.getDeadLetterCountFlow()
    val deadLetterActionsFlow: Flow<List<PendingActionEntity>> = pendingActionDao.getDeadLetterActionsFlow()

    private fun getJsonParser(): Json {
        // With no injected Json, a new lenient parser that ignores unknown keys is built on every
        // call.
        return json ?: Json { ignoreUnknownKeys = true; isLenient = true }
    }

    suspend fun getPendingDeleteMemoNames(): Set<String> {
        return pendingActionDao.getReferencedDeleteMemoIds().toSet()
    }

    suspend fun getPendingMemoCreateIds(): Set<String> =
        pendingActionDao.getPendingActionsByEntityType("MEMO")
            .filter { it.actionType == "CREATE" }
            .map { it.localEntityId }
            .toSet()

    suspend fun retryAllDeadLetters(nowMillis: Long = System.currentTimeMillis()) {
        // Every count is dropped, so each revived action starts transient counting from zero in
        // this process.
        transientRetryCounts.clear()
        pendingActionDao.retryAllDeadLetters(nowMillis)
    }

    suspend fun retryDeadLetter(actionId: Long, nowMillis: Long = System.currentTimeMillis()) {
        // Only this action's counter is reset. The others keep their counts.
        transientRetryCounts.remove(actionId)
        pendingActionDao.retryDeadLetter(actionId, nowMillis)
    }

    suspend fun clearAllDeadLetters() {
        transientRetryCounts.clear()
        val actions = pendingActionDao.getAllDeadLetterActions()
        // Every dead letter being cleared is excluded, so the protected set holds only paths that
        // the surviving MEMO actions still need.
        val protectedPaths = collectActiveMemoFilePaths(excludingActionIds = actions.map { it.actionId }.toSet())
        for (action in actions) {
            Log.w(
                TAG,
                "Clearing dead letter action: id=${action.actionId}, type=${action.entityType}/${action.actionType}, entity=${action.localEntityId}, lastError=${action.lastError}"
            )
            if (action.entityType == "MEMO") {
                cleanupMemoTempFiles(action, protectedPaths)
            }
        }
        // The rows are deleted only after each action has been logged and its payload used for
        // cleanup.
        pendingActionDao.clearAllDeadLetters()
    }

    private suspend fun collectActiveMemoFilePaths(excludingActionIds: Set<Long>): Set<String> {
        val protectedPaths = linkedSetOf<String>()
        val activeActions = pendingActionDao.getPendingActionsByEntityType("MEMO")
            .filter { it.actionId !in excludingActionIds }
        activeActions.forEach { action ->
            protectedPaths += extractTempFilePathsFromPayload(action.payloadJson)
        }

        val activeMemoNames = activeActions.map { it.localEntityId }.toSet()
        // When there are no active actions, the memo query is skipped and the set stays empty.
        if (activeMemoNames.isNotEmpty()) {
            memoDao.getLocalMemos()
                .filter { it.name in activeMemoNames }
                .forEach { memo ->
                    protectedPaths += extractFileUriPathsFromMemo(memo)
                }
        }

        // The linked set removes duplicate paths and keeps them in insertion order.
        return protectedPaths
    }


    // ── 内部工具函数 ──

    /**
     * 从 payload 的 tempFilesToDelete 字段读取临时文件路径；
     * 字段可以是 JSON 数组，也可以是 JSON 数组字符串，解析失败时返回空列表
     */
    private fun extractTempFilePathsFromPayload(payloadJson: String): List<String> {
        // A blank payload returns an empty list without any JSON parsing.
        if (payloadJson.isBlank()) return emptyList()
        return try {
            val obj = JSONObject(payloadJson)
            val result = mutableListOf<String>()

            // The real-array form is tried first; if the field holds a string instead,
            // optJSONArray gives null and the string is parsed below.
            val jsonArray = obj.optJSONArray("tempFilesToDelete")
            if (jsonArray != null) {
                for (i in 0 until jsonArray.length()) {
                    jsonArray.optString(i)
                        ?.takeIf { it.isNotBlank() }
                        ?.let(result::add)
                }
                return result
            }

            // For a missing field optString gives an empty string, so the result stays empty; a
            // string such as ["/a","/b"] yields both paths.
            val rawString = obj.optString("tempFilesToDelete")
            if (rawString.isBlank()) return result

            val arr = JSONArray(rawString)
            for (i in 0 until arr.length()) {
                arr.optString(i)?.takeIf { it.isNotBlank() }?.let { result.add(it) }
            }

            result
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * 从 MemoEntity 的附件列表中提取所有 file:// 协议的本地路径
     * 用于识别离线上传附件的缓存文件
     */
    private fun extractFileUriPathsFromMemo(memo: MemoEntity): List<String> {
        return try {
            memo.toDto().attachments.mapNotNull { attachment ->
                if (attachment.externalLink?.startsWith("file://") == true) {
                    attachment.externalLink!!.removePrefix("file://")
                } else {
                    null
                }
            }
        } catch (e: Exception) {
            // A failing conversion contributes no paths.
            emptyList()
        }
    }

    /**
     * 清理 memo 操作关联的本地缓存文件（payload temp 文件 + file:// 附件文件）
     * 跳过 excludePaths 中包含的路径
     */
    private suspend fun cleanupMemoTempFiles(action: PendingActionEntity, excludePaths: Set<String>) {
        // Collecting into a set drops paths that appear both in the payload and among the
        // attachments.
        val tempFiles = extractTempFilePathsFromPayload(action.payloadJson).toMutableSet()
        try {
            // The memo is found by comparing its name with the action's localEntityId across all
            // local memos; lookup errors are swallowed so payload paths are still cleaned.
            val memo = memoDao.getLocalMemos().firstOrNull { it.name == action.localEntityId }
            if (memo != null) {
                tempFiles.addAll(extractFileUriPathsFromMemo(memo))
            }
        } catch (_: Exception) {}

        tempFiles.forEach { path ->
            if (path in excludePaths) return@forEach
            try {
                val file = File(path)
                // Only existing regular files are deleted; directories are skipped and the delete
                // result is ignored.
                if (file.exists() && file.isFile) file.delete()
            } catch (_: Exception) {}
        }
    }

    /**
     * Ids are stored as strings; non-numeric ones are dropped, so "12" gives 12 and "abc" gives
     * nothing.
     */
    suspend fun getPendingTodoIds(): Set<Long> =
        pendingActionDao.getPendingActionsByEntityType("TODO")
            .mapNotNull { it.localEntityId.toLongOrNull() }
            .toSet()

    suspend fun getDeadLetterTodoIds(): Set<Long> =
        pendingActionDao.getDeadLetterTodoIds()
            .mapNotNull { it.toLongOrNull() }
            .toSet()

    suspend fun getAllReferencedTodoIds(): Set<Long> =
        pendingActionDao.getAllReferencedTodoIds()
            .mapNotNull { it.toLongOrNull() }
            .toSet()

    // ── 队列入队辅助 ──

    suspend fun hasVikunjaCredentials(): Boolean {
        return tokenManager.getVikunjaToken().isNotBlank()
    }

    suspend fun hasMemosCredentials(): Boolean {
        return tokenManager.getMemosToken().isNotBlank()
    }

    suspend fun enqueueAction(
        entityType: String,
        actionType: String,
        localEntityId: String,
        payloadJson: String = ""
    ): Long {
        var finalPayload = payloadJson
        // The -1 return means nothing was queued, and callers must check for it.
        if (entityType == "TODO" && !hasVikunjaCredentials()) {
            Log.i("OfflineSyncEngine", "[SyncQueue] Vikunja token is blank, skipping enqueue for TODO action ($actionType)")
            return -1
        }
        if (entityType == "MEMO" && !hasMemosCredentials()) {
            Log.i("OfflineSyncEngine", "[SyncQueue] Memos token is blank, skipping enqueue for MEMO action ($actionType)")
            return -1
        }

        // Only CREATE actions get a key, and an existing key is kept. A blank payload becomes an
        // object holding just the key.
        if (actionType == "CREATE") {
            try {
                val json = if (finalPayload.isNotBlank()) JSONObject(finalPayload) else JSONObject()
                if (!json.has("clientSyncKey")) {
                    json.put("clientSyncKey", UUID.randomUUID().toString())
                }
                finalPayload = json.toString()
            } catch (_: Exception) {}
        }

        val action = PendingActionEntity(
            entityType = entityType,
            actionType = actionType,
            localEntityId = localEntityId,
            payloadJson = finalPayload
        )
        // Returns whatever insertAction returns for the new row.
        return pendingActionDao.insertAction(action)
    }

/*
 * Drains the queue of pending offline actions under a shared mutex, sending each action by entity
 * type to a handler that returns a SyncOutcome, then deleting, keeping, retrying or dead-lettering
 * it. Handlers can report a failure note through a callback, and thrown exceptions are mapped to
 * outcomes, except cancellation, which propagates. Transient and permanent failures draw on
 * separate retry budgets, with transient counts held both in memory and on the stored action.
 * Per-pass totals are returned in a SyncResult.
 */

    // Locks the sync mutex, runs every pending action and returns the summary.
    suspend fun processPendingQueue(): SyncResult = syncMutex.withLock {
        // Holding the mutex for the whole pass keeps two passes through this method from reading
        // and deleting the same actions at once.
        val actions = pendingActionDao.getAllPendingActions()
        if (actions.isEmpty()) {
            return@withLock SyncResult()
        }

        val localIdMap = mutableMapOf<String, String>()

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
                    } else if (elapsedSinceCreation > MAX_ACTION_AGE_MILLIS && nextTransient >= 3) {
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
                    // MAX_RETRY_COUNT.
                    val newRetryCount = action.retryCount + 1
                    if (newRetryCount >= MAX_RETRY_COUNT) {
                        Log.e(TAG, "[SyncQueue] Action ${action.actionId} reached MAX_RETRY_COUNT ($MAX_RETRY_COUNT), moved to DEAD LETTER")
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

    // Moves an action that can no longer be synced to the dead-letter state,
    // drops its retry counter and releases whatever local state it still holds.
    private suspend fun moveToDeadLetter(
        localIds: MutableSet<String>,
        deadLetterCount: Ref.IntRef,
        entity: PendingActionEntity,
        error: String,
    ) {
        transientRetryCounts.remove(entity.actionId)
        // The new error is merged with lastError into the stored history and also saved as the
        // current error.
        pendingActionDao.markDeadLetter(
            actionId = entity.actionId,
            error = OfflineSyncEngine.mergeErrorHistory(entity.lastError, error),
            reason = error,
        )
        if (entity.entityType == "TODO" && entity.actionType == "CREATE") {
            localIds.remove(entity.localEntityId)
            deadLetterCount.element += 1
            return
        }
        if (entity.entityType != "MEMO") {
            deadLetterCount.element += 1
            return
        }
        // Keep files still referenced by other pending memo actions.
        val protectedPaths = collectActiveMemoFilePaths(excludingActionIds = setOf(entity.actionId))
        // Excluding this action's own id means only paths shared with other pending memo actions
        // are spared from cleanup.
        cleanupMemoTempFiles(entity, protectedPaths)
        deadLetterCount.element += 1
    }


    /**
     * Replays a single queued todo action (create, delete or update) against the remote
     * service and the local database.
     */
    private suspend fun processTodoAction(
        action: PendingActionEntity,
        idRemap: MutableMap<String, String>,
        pendingTodoCreateIds: Set<String>,
        onFailureNote: (String) -> Unit = {}
    ): SyncOutcome {
        // The action keeps the ID it was queued with, but a CREATE handled earlier may have mapped
        // that ID to a server ID. For example, "-5" mapped to "123" makes this action target 123.
        val rawLocalId = action.localEntityId
        val localId = idRemap[rawLocalId] ?: rawLocalId
        // An ID that is not numeric can never be matched to a row or a remote task, so the action
        // is dropped.
        val localLongId = localId.toLongOrNull() ?: return SyncOutcome.Drop

        // The token is checked before any branch, so actions stay queued as PrerequisiteWait until
        // a token exists rather than failing on each request.
        if (tokenManager.getCachedVikunjaToken().isNullOrBlank()) {
            Log.w(TAG, "[SyncQueue] Vikunja token is blank, action ${action.actionId} waiting in PrerequisiteWait")
            return SyncOutcome.PrerequisiteWait
        }

        when (action.actionType) {
            "CREATE" -> {
                // This may be null if the row is gone locally. The payload then supplies the task
                // fields below.
                val localTodo = todoDao.getTodoById(localLongId)
                
                // Falls back to project 1 when the payload lacks projectId or is not valid JSON.
                val projectId = try {
                    val json = JSONObject(action.payloadJson)
                    json.optLong("projectId", 1L)
                } catch (e: Exception) {
                    1L
                }

                // A blank or missing clientSyncKey gives null, which skips the duplicate check
                // entirely.
                val sentinel = try {
                    JSONObject(action.payloadJson)
                        .optString("clientSyncKey")
                        .takeIf { it.isNotBlank() }
                } catch (e: Exception) {
                    null
                }

                //创建前查询服务器，确认目标未落地
                if (sentinel != null) {
                    // Search may match the key anywhere in a task, so a task only counts when its
                    // description holds the exact marker.
                    val existing = try {
                        vikunjaApi.getAllTasks(s = sentinel).firstOrNull { task ->
                            task.description.orEmpty().contains("<!--sync:$sentinel-->")
                        }
                    } catch (e: CancellationException) {
                        // Rethrown so coroutine cancellation propagates instead of being turned
                        // into a retry.
                        throw e
                    } catch (e: Exception) {
                        Log.w(TAG, "Reconciliation GET failed for action ${action.actionId}: ${e.message}, retrying safely")
                        onFailureNote(e.localizedMessage ?: e.message ?: "Reconciliation GET failed")
                        // If the lookup cannot run, creating anyway could duplicate a task made on
                        // an earlier attempt, so the action is retried later instead.
                        return SyncOutcome.TransientRetry
                    }

                    if (existing != null) {
                        Log.i(TAG, "Reconciliation match found for action ${action.actionId} with remote task ${existing.id}, recovering without duplicate create")
                        // The task already exists remotely; adopt it exactly as if the create call
                        // had just returned it.
                        val serverTodo = existing.toDomain()

                        // Identity migration: delete old ghost ID and insert server-ID record
                        todoDao.deleteById(localLongId)

                        // Server fields win, except isUrgent and done from the local row, so a
                        // completion made while the create was pending survives.
                        val mergedTodo = if (localTodo != null) {
                            val finalTodoItem = serverTodo.copy(isUrgent = localTodo.isUrgent)
                                .copy(done = localTodo.done)
                            finalTodoItem.toEntity()
                        } else {
                            val isUrgent = try {
                                JSONObject(action.payloadJson).optBoolean("isUrgent", false)
                            } catch (e: Exception) { false }
                            serverTodo.copy(isUrgent = isUrgent).toEntity()
                        }
                        todoDao.insert(mergedTodo)

                        // Point later queued actions at the server ID
                        idRemap[rawLocalId] = serverTodo.id.toString()
                        // Updates both the in-memory map for this run and the persisted queue, so
                        // later actions that are still queued also point at the server ID.
                        pendingActionDao.remapTodoEntityId(rawLocalId, serverTodo.id.toString())

                        // Alarms were keyed by the old local ID and would never match the new row.
                        todoAlarmScheduler.cancelAllForTodo(localLongId)
                        todoAlarmScheduler.dismissNotificationAndRinging(localLongId)
                        if (!mergedTodo.done) {
                            if (mergedTodo.dueDate.isNullOrBlank()) {
                                // No notification scheduled when due date is missing
                            } else {
                                todoAlarmScheduler.scheduleReminder(mergedTodo.toDomain())
                            }
                        }

                        return SyncOutcome.Success
                    }
                }

                // Prefers the current local row. Otherwise the task is built from the queued
                // payload, and a payload that cannot be parsed still yields a task with the
                // default title.
                val baseDto = if (localTodo != null) {
                    localTodo.toDomain().toVikunjaDto()
                } else {
                    try {
                        val json = JSONObject(action.payloadJson)
                        val isUrgent = json.optBoolean("isUrgent", false)
                        val priority = json.optInt("priority", 0)
                        VikunjaTaskDto(
                            title = json.optString("title", "待办事项"),
                            description = syncUrgentMarker(json.optString("description", ""), isUrgent),
                            priority = priority,
                            dueDate = json.optString("dueDate").takeIf { it.isNotBlank() }
                        )
                    } catch (e: Exception) {
                        VikunjaTaskDto(title = "待办事项")
                    }
                }

                // Adds the sync marker unless it is already there. "Buy milk" with key k1 becomes
                // "Buy milk\n<!--sync:k1-->", and a blank description becomes only the marker.
                val finalDto = if (sentinel != null && !baseDto.description.orEmpty().contains("<!--sync:$sentinel-->")) {
                    val existingDesc = baseDto.description ?: ""
                    baseDto.copy(
                        description = if (existingDesc.isBlank()) {
                            "<!--sync:$sentinel-->"
                        } else {
                            "$existingDesc\n<!--sync:$sentinel-->"
                        }
                    )
                } else {
                    baseDto
                }

                // A failure here propagates out of this method, leaving the local row unchanged;
                // the marker lets the next attempt find the task if it was in fact created.
                val remoteTask = vikunjaApi.createTask(projectId, finalDto)
                val remoteTodo = remoteTask.toDomain()

                // Identity migration: delete old ghost ID and insert server-ID record
                todoDao.deleteById(localLongId)

                // Same merge as in the reconciliation path.
                val mergedTodo = if (localTodo != null) {
                    // 保留 UI 本地相关的字段（如 isUrgent）
                    val finalTodoItem = remoteTodo.copy(isUrgent = localTodo.isUrgent)
                        .copy(done = localTodo.done) // 如果用户在创建过程中改过完成状态，也保留
                    finalTodoItem.toEntity()
                } else {
                    val isUrgent = try {
                        JSONObject(action.payloadJson).optBoolean("isUrgent", false)
                    } catch (e: Exception) { false }
                    remoteTodo.copy(isUrgent = isUrgent).toEntity()
                }
                todoDao.insert(mergedTodo)

                // Point later queued actions at the server ID
                idRemap[rawLocalId] = remoteTodo.id.toString()
                // Persisted so queued actions still referring to the old ID are rewritten.
                pendingActionDao.remapTodoEntityId(rawLocalId, remoteTodo.id.toString())

                todoAlarmScheduler.cancelAllForTodo(localLongId)
                // Also clears any notification or ringing still tied to the old local ID.
                todoAlarmScheduler.dismissNotificationAndRinging(localLongId)
                if (!mergedTodo.done) {
                    if (mergedTodo.dueDate.isNullOrBlank()) {
                        // No notification scheduled when due date is missing
                    } else {
                        todoAlarmScheduler.scheduleReminder(mergedTodo.toDomain())
                    }
                }

                return SyncOutcome.Success
            }

            "DELETE" -> {
                if (localLongId <= 0L) {
                    if (pendingTodoCreateIds.contains(rawLocalId)) {
                        return SyncOutcome.PrerequisiteWait
                    }
                    todoDao.deleteById(localLongId)
                    todoAlarmScheduler.cancelAllForTodo(localLongId)
                    return SyncOutcome.Drop
                }

                try {
                    // A 404 means the task is already gone remotely, which counts as success so
                    // the local cleanup still runs. Any other HTTP error propagates.
                    vikunjaApi.deleteTask(localLongId)
                } catch (e: HttpException) {
                    if (e.code() == 404) {
                        // 远端已删除，直接放行
                    } else {
                        throw e
                    }
                }
                todoDao.deleteById(localLongId)
                todoAlarmScheduler.cancelAllForTodo(localLongId)
                return SyncOutcome.Success
            }

            "UPDATE_DETAIL",
            "TOGGLE_DONE" -> {
                // Same rule as for DELETE: wait for a pending create, otherwise drop, since there
                // is nothing remote to update.
                if (localLongId <= 0L) {
                    if (pendingTodoCreateIds.contains(rawLocalId)) {
                        return SyncOutcome.PrerequisiteWait
                    }
                    return SyncOutcome.Drop
                }

                // The base is the local row if present, otherwise the remote task. A remote 404
                // means there is nothing left to update.
                val currentTodo = todoDao.getTodoById(localLongId)
                val baseTask = if (currentTodo != null) {
                    currentTodo.toDomain().toVikunjaDto()
                } else {
                    try {
                        vikunjaApi.getTask(localLongId)
                    } catch (e: HttpException) {
                        if (e.code() == 404) {
                            Log.w(TAG, "Task $localLongId no longer exists on remote (404), dropping action ${action.actionId}")
                            return SyncOutcome.Drop
                        }
                        throw e
                    }
                }

                // TOGGLE_DONE changes only done. A missing "done" key or unparsable payload keeps
                // the current value.
                val updateDto = if (action.actionType == "TOGGLE_DONE") {
                    val targetDone = try {
                        JSONObject(action.payloadJson).optBoolean("done", baseTask.done)
                    } catch (e: Exception) { baseTask.done }
                    baseTask.copy(done = targetDone)
                } else {
                    // For UPDATE_DETAIL, each field is replaced only when its key is present in
                    // the payload. A null payload leaves every field as the base has it.
                    val payloadJson = try {
                        JSONObject(action.payloadJson)
                    } catch (e: Exception) { null }
                    val updatedDescription = payloadJson?.let { json ->
                        val desc = if (json.has("description")) {
                            json.optString("description")
                        } else {
                            baseTask.description.orEmpty()
                        }
                        // The urgency marker is rewritten only when the payload carries isUrgent,
                        // so an edit that omits it keeps the description's current marker.
                        if (json.has("isUrgent")) {
                            syncUrgentMarker(desc, json.optBoolean("isUrgent", false))
                        } else {
                            desc
                        }
                    } ?: baseTask.description.orEmpty()

                    val finalDescription = preserveOrAppendSyncTag(
                        newContent = updatedDescription,
                        existingContent = baseTask.description
                    )

                    baseTask.copy(
                        title = payloadJson?.optString("title")?.takeIf { it.isNotBlank() } ?: baseTask.title,
                        description = finalDescription,
                        done = if (payloadJson != null && payloadJson.has("done")) {
                            payloadJson.optBoolean("done")
                        } else {
                            baseTask.done
                        },
                        priority = if (payloadJson != null && payloadJson.has("priority")) payloadJson.optInt("priority") else baseTask.priority,
                        // 统一修复非法时区碎片
                        dueDate = if (payloadJson != null && payloadJson.has("dueDate")) {
                            // A present but blank dueDate becomes null, which clears the due date.
                            // If normalization returns null, the raw value is sent unchanged.
                            val rawDueDate = payloadJson.optString("dueDate").takeIf { it.isNotBlank() }
                            DateTimeUtils.normalizeIsoToUtc(rawDueDate) ?: rawDueDate
                        } else {
                            baseTask.dueDate?.let { DateTimeUtils.normalizeIsoToUtc(it) ?: it }
                        }
                    )
                }

                // Sending a blank title is not attempted; the action is discarded instead.
                if (updateDto.title.isNullOrBlank()) {
                    Log.w(TAG, "Task $localLongId update title is blank, dropping action ${action.actionId}")
                    return SyncOutcome.Drop
                }

                try {
                    val remoteTask = vikunjaApi.updateTask(localLongId, updateDto)
                    val remoteTodo = remoteTask.toDomain()

                    // The local urgency flag wins when a local row exists; otherwise the value
                    // derived from the server task is kept.
                    val finalTodo = remoteTodo.copy(
                        isUrgent = currentTodo?.isUrgent ?: remoteTodo.isUrgent
                    )

                    // Stores the server's version of the task as the local row.
                    todoDao.insert(finalTodo.toEntity())

                    if (finalTodo.done) {
                        todoAlarmScheduler.cancelAllForTodo(finalTodo.id)
                        todoAlarmScheduler.dismissNotificationAndRinging(finalTodo.id)
                    } else {
                        if (finalTodo.dueDate.isNullOrBlank()) {
                            todoAlarmScheduler.cancelReminder(finalTodo.id)
                        } else {
                            todoAlarmScheduler.scheduleReminder(finalTodo)
                        }
                    }
                    return SyncOutcome.Success
                } catch (e: HttpException) {
                    // The task vanished remotely between building the update and sending it, so
                    // the action is discarded.
                    if (e.code() == 404) {
                        Log.w(TAG, "Task $localLongId returned 404 on update, dropping action ${action.actionId}")
                        return SyncOutcome.Drop
                    }
                    throw e
                }
            }
        }

        // Reached only by action types not handled above, which are dropped.
        return SyncOutcome.Drop
    }

    /**
     * ignoreUnknownKeys lets stored attachment JSON be decoded into MemoAttachmentDto even when it
     * carries fields the class does not declare.
     */
    private val jsonParser = Json {
        ignoreUnknownKeys = true
    }

    /**
     * The key is used only through its toString, which gives a stable string for attachments that
     * have no external link.
     */
    private data class AttachmentDedupeKey(
        val externalLink: String,
        val filename: String
    )



    /**
     * Process a single memo action via MemosApiService directly.
     * Memos actions route through this path instead of the platform adapters.
     */
    private suspend fun processMemoAction(
        action: PendingActionEntity,
        onFailureNote: (String) -> Unit = {}
    ): SyncOutcome {
        // The cached token is used only when the current token is blank. With both blank, every
        // memo action waits without any change to the queue.
        val token = tokenManager.getMemosToken().ifBlank { tokenManager.getCachedMemosToken() }
        if (token.isBlank()) {
            Log.w("OfflineSyncEngine", "[SyncQueue] Memos token is blank, action ${action.actionId} waiting in PrerequisiteWait")
            return SyncOutcome.PrerequisiteWait
        }
        return when (action.actionType) {
            "UPDATE" -> {
                val entityId = action.localEntityId
                // An UPDATE with a blank id, or with an id under "memos/local_", is dropped and
                // never sent to updateMemo.
                if (entityId.isBlank() || entityId.startsWith("memos/local_")) return SyncOutcome.Drop
                if (action.payloadJson.isBlank()) return SyncOutcome.Drop
                // A payload that is not valid JSON, or that has blank content, ends in Drop, so a
                // bad UPDATE is removed rather than retried.
                val payload = try { JSONObject(action.payloadJson) } catch (_: Exception) { return SyncOutcome.Drop }
                val content = payload.optString("content")
                if (content.isBlank()) return SyncOutcome.Drop
                // Visibility falls back to PRIVATE when the key is missing and also when it is
                // present but blank.
                val visibility = payload.optString("visibility", "PRIVATE").ifBlank { "PRIVATE" }

                val existing = try {
                    // first() takes one snapshot of the memo list flow. Any failure here gives
                    // null, and the code then uses only server values and cached token values.
                    memoDao.getAllMemos().first().find { it.name == entityId }
                } catch (_: Exception) {
                    null
                }
                // The content is passed through preserveOrAppendSyncTag together with the content
                // stored locally. Exceptions from this call go to the catch in
                // processPendingQueue.
                val updatedMemo = memosApi.updateMemo(
                    entityId,
                    UpdateMemoRequest(content = preserveOrAppendSyncTag(content, existing?.content), visibility = visibility),
                )
                val uid = tokenManager.getCachedMemosUserId()
                val creatorLabel = updatedMemo.creatorName
                    ?: existing?.creatorName
                    ?: tokenManager.getCachedMemosUsername()
                // The server copy replaces the local row. The creator falls back from the server
                // value to the local value to the cached user id, and the creator name uses the
                // same order ending at the cached username.
                memoDao.insertMemo(
                    updatedMemo.copy(
                        creator = updatedMemo.creator ?: existing?.creator ?: uid,
                        creatorName = creatorLabel,
                    ).toEntity()
                )
                markMemoRecentlySynced(updatedMemo.name)
                SyncOutcome.Success
            }
            "CREATE" -> {
                val entityId = action.localEntityId
                // Only memos returned by getLocalMemos are searched, so a CREATE whose memo is not
                // in that list is dropped with a warning.
                val entity = memoDao.getLocalMemos().find { it.name == entityId }
                if (entity == null) {
                    // Entity not in local DB — can't create, drop
                    Log.w("OfflineSyncEngine", "Memo CREATE target entity $entityId not found locally, dropping action ${action.actionId}")
                    return SyncOutcome.Drop
                }

                var dto = entity.toDto()

                // --- Cross-Sync Reconciliation ---
                // Ensure idempotency by embedding a hidden sync key on first push.
                // On retry, check if remote already has a memo with that key before creating.
                val payload = try {
                    // A blank or invalid payload becomes an empty JSONObject, so reading the sync
                    // key and the stored progress fields below then finds nothing.
                    if (action.payloadJson.isNotBlank()) JSONObject(action.payloadJson) else JSONObject()
                } catch (_: Exception) {
                    JSONObject()
                }
                // clientSyncKey is the id that makes a CREATE safe to repeat. Without it, no
                // remote lookup is done and no marker is added to the content.
                val syncKey = payload.optString("clientSyncKey")?.takeIf { it.isNotBlank() }
                val alreadyUploadedAttachmentsJson = payload.optString("alreadyUploadedAttachments")?.takeIf { it.isNotBlank() }
                val uploadedAttachmentsMap = mutableMapOf<String, MemoAttachmentDto>()

                if (alreadyUploadedAttachmentsJson != null) {
                    try {
                        // The stored attachments are first read as a map from key to attachment.
                        // If that fails, they are read as a list and rekeyed by
                        // attachmentDedupeKey, and if both fail they are ignored.
                        val parsedMap = jsonParser.decodeFromString<Map<String, MemoAttachmentDto>>(alreadyUploadedAttachmentsJson)
                        uploadedAttachmentsMap.putAll(parsedMap)
                    } catch (e1: Exception) {
                        try {
                            val parsedList = jsonParser.decodeFromString<List<MemoAttachmentDto>>(alreadyUploadedAttachmentsJson)
                            parsedList.forEachIndexed { index, att ->
                                val key = attachmentDedupeKey(index, att)
                                if (key.isNotBlank()) {
                                    uploadedAttachmentsMap[key] = att
                                }
                            }
                        } catch (e2: Exception) {
                            // Ignore parse error
                        }
                    }
                }
                val filesToDelete = mutableListOf<String>()
                // tempFilesToDelete lists local files to delete once the memo exists on the
                // server. Entries that cannot be read are skipped without error.
                val tempFilesJson = payload.optString("tempFilesToDelete")?.takeIf { it.isNotBlank() }
                if (tempFilesJson != null) {
                    try {
                        val arr = JSONArray(tempFilesJson)
                        for (i in 0 until arr.length()) {
                            filesToDelete.add(arr.getString(i))
                        }
                    } catch (e: Exception) {
                        // Ignore parse error
                    }
                }

                // The lookup runs before any upload, so a memo already created on an earlier
                // attempt is recovered without uploading its files again.
                if (syncKey != null) {
                    // Reconcile with remote API via CEL filter search
                    val existingRemoteMemo = try {
                        // The filter looks for the hidden marker on the server, and the result is
                        // checked again on the client, because only the first 100 results are
                        // searched.
                        val filter = "content.contains('<!--sync:$syncKey-->')"
                        val response = memosApi.getMemos(pageSize = 100, filter = filter)
                        response.memos.firstOrNull { it.content.contains("<!--sync:$syncKey-->") }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        android.util.Log.w(
                            "OfflineSyncEngine",
                            "Memo reconciliation GET failed for action ${action.actionId}: ${e.message}, retrying safely",
                        )
                        onFailureNote(e.localizedMessage ?: e.message ?: "Memo reconciliation GET failed")
                        return SyncOutcome.TransientRetry
                    }
                    // On a match, the local row is replaced by the remote memo, the creator name
                    // is taken from the cache, and the temp files are deleted.
                    if (existingRemoteMemo != null) {
                        android.util.Log.i(
                            "OfflineSyncEngine",
                            "Memo reconciliation match found for action ${action.actionId} with remote memo ${existingRemoteMemo.name}, recovering without duplicate create",
                        )
                        memoDao.deleteByName(entityId)
                        val uid = tokenManager.getCachedMemosUserId()
                        val uname = tokenManager.getCachedMemosUsername()
                        val recovered = existingRemoteMemo.copy(
                            creator = existingRemoteMemo.creator ?: uid,
                            creatorName = uname,
                        )
                        memoDao.insertMemo(recovered.toEntity())
                        markMemoRecentlySynced(existingRemoteMemo.name)
                        // Cleanup local temp files
                        for (path in filesToDelete) {
                            try { File(path).delete() } catch (_: Exception) {}
                        }
                        return SyncOutcome.Success
                    }
                }

                // Check if there are any file:// attachments to upload
                val uploadedAttachments = mutableListOf<MemoAttachmentDto>()
                var hasNewUploads = false

                dto.attachments.forEachIndexed { index, att ->
                    val key = attachmentDedupeKey(index, att)
                    if (uploadedAttachmentsMap.containsKey(key)) {
                        android.util.Log.i("OfflineSyncEngine", "Reusing already uploaded attachment: $key for memo action ${action.actionId}")
                        uploadedAttachments.add(uploadedAttachmentsMap[key]!!)
                    } else {
                        val externalLink = att.externalLink
                        if (externalLink != null && externalLink.startsWith("file://")) {
                            val path = externalLink.removePrefix("file://")
                            val file = File(path)
                            if (file.exists() && file.isFile) {
                                val fileSize = file.length()
                                // The limit is 8 × 1024 × 1024 = 8,388,608 bytes. A larger file
                                // ends the whole CREATE with PermanentFailure, which deletes the
                                // action from the queue.
                                if (fileSize > MAX_IMAGE_FILE_SIZE_BYTES) {
                                    android.util.Log.e("OfflineSyncEngine", "Memo photo file ${file.absolutePath} exceeds 8MB limit (${fileSize} bytes)")
                                    return SyncOutcome.PermanentFailure
                                }

                                // Upload local file
                                val bytes = file.readBytes()
                                // The whole file is read into memory and sent inside the request
                                // as standard Base64.
                                val encodedContent = Base64.getEncoder().encodeToString(bytes)
                                // When the attachment has no filename or type, a timestamped .jpg
                                // name and image/jpeg are used.
                                val fname = att.filename ?: "image_${System.currentTimeMillis()}.jpg"
                                val mtype = att.type ?: "image/jpeg"

                                val attachmentDto = memosApi.uploadAttachment(CreateAttachmentRequest(fname, mtype, encodedContent))

                                uploadedAttachments.add(attachmentDto)
                                uploadedAttachmentsMap[key] = attachmentDto
                                hasNewUploads = true
                                if (!filesToDelete.contains(file.absolutePath)) {
                                    filesToDelete.add(file.absolutePath)
                                }
                            } else {
                                // A missing local file is left out of the created memo instead of
                                // failing the action.
                                android.util.Log.w("OfflineSyncEngine", "Local attachment file missing, skipping dead file:// ref: $path")
                            }
                        } else {
                            uploadedAttachments.add(att)
                        }
                    }
                }

                // Each new upload is written back into payloadJson before createMemo is called. If
                // createMemo then fails, a retry finds these uploads in the map and does not
                // upload them again.
                if (hasNewUploads) {
                    // Save uploaded map to DB for retries reuse
                    try {
                        // put changes the payload object in place, so clientSyncKey and any other
                        // fields are kept in the saved JSON.
                        val newPayload = payload.put("alreadyUploadedAttachments", jsonParser.encodeToString(uploadedAttachmentsMap))
                            .put("tempFilesToDelete", JSONArray(filesToDelete))
                        pendingActionDao.updatePayloadJson(action.actionId, newPayload.toString())
                    } catch (e: Exception) {
                        android.util.Log.w("OfflineSyncEngine", "Failed to persist alreadyUploadedAttachments to payload: ${e.message}")
                    }
                }

                // The marker goes on its own line after the content. With key k1, "hello" becomes
                // "hello\n<!--sync:k1-->", while blank content becomes the marker alone. The
                // marker is not added twice.
                if (syncKey != null && !dto.content.contains("<!--sync:$syncKey-->")) {
                    val marker = "<!--sync:$syncKey-->"
                    val modifiedContent = if (dto.content.isNotBlank()) {
                        "${dto.content}\n$marker"
                    } else {
                        marker
                    }
                    dto = dto.copy(content = modifiedContent)
                }

                // If this call fails, the action's sync key and saved upload map are used on the
                // next attempt.
                val created = memosApi.createMemo(CreateMemoRequest(dto.content, dto.visibility, uploadedAttachments))
                val uid = tokenManager.getCachedMemosUserId()
                val uname = tokenManager.getCachedMemosUsername()
                val withCreator = created.copy(
                    creator = created.creator ?: uid,
                    creatorName = uname,
                )
                // Replace optimistic entity with server-confirmed name
                memoDao.deleteByName(entityId)
                // The local row, stored under the temporary name, has just been deleted, and the
                // server memo now replaces it under the name the server gave it.
                memoDao.insertMemo(withCreator.toEntity())
                markMemoRecentlySynced(created.name)

                // Cleanup local temp files
                for (path in filesToDelete) {
                    // Temp files are deleted only after the memo is confirmed on the server. A
                    // failed delete is ignored.
                    try { File(path).delete() } catch (_: Exception) {}
                }

                SyncOutcome.Success
            }
            "DELETE" -> {
                val entityId = action.localEntityId
                // DELETE sends localEntityId as it is, with no check for local names or payload.
                val resp = memosApi.deleteMemo(entityId)
                // Treat both 2xx and 404 as success (already deleted)
                if (!resp.isSuccessful && resp.code() != 404) {
                    // Any other status throws here, which reaches the catch in
                    // processPendingQueue and is classified there.
                    throw HttpException(resp)
                }
                SyncOutcome.Success
            }
            else -> SyncOutcome.Drop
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
