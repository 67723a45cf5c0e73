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
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.Json
import online.rendatra.hub.core.database.MemoDao
import online.rendatra.hub.core.database.PendingActionDao
import online.rendatra.hub.core.database.PendingActionEntity
import online.rendatra.hub.core.database.TodoDao
import online.rendatra.hub.core.datastore.TokenManager
import online.rendatra.hub.core.notification.TodoAlarmScheduler
import online.rendatra.hub.data.api.FeedbackApiService
import online.rendatra.hub.data.api.MemosApiService
import online.rendatra.hub.data.api.VikunjaApiService
import java.util.concurrent.ConcurrentHashMap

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

}
