package online.rendatra.hub.core.sync

import android.util.Log
import java.io.File
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import online.rendatra.hub.core.database.MemoDao
import online.rendatra.hub.core.database.MemoEntity
import online.rendatra.hub.core.database.PendingActionDao
import online.rendatra.hub.core.database.PendingActionEntity
import online.rendatra.hub.core.database.toDto
import online.rendatra.hub.core.datastore.TokenManager
import org.json.JSONArray
import org.json.JSONObject

@Singleton
class OfflineSyncEngine @Inject constructor(
    private val pendingActionDao: PendingActionDao,
    private val memoDao: MemoDao,
    private val tokenManager: TokenManager
) {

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
}
