/*
 * Drains the queue of pending offline actions, pushing each one to its remote service and then
 * removing it from the queue, counting a retry for it, or leaving it queued. processQueue splits
 * the batch: actions whose platform code is "memos" go through processMemoAction, and all others
 * through a PlatformAdapterRegistry adapter and processAction. Each handler returns a SyncOutcome,
 * and one shared when-block per path maps it to a queue change through PendingActionDao. A memo
 * CREATE stores upload progress in the action's own payloadJson, so a retried action can reuse
 * attachments that were already uploaded and find a memo that was already created.
 */
package online.rendatra.hub.core.sync

import android.util.Log
import java.io.File
import java.util.Base64
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import online.rendatra.hub.core.database.MemoDao
import online.rendatra.hub.core.database.MemoEntity
import online.rendatra.hub.core.database.PendingActionDao
import online.rendatra.hub.core.database.PendingActionEntity
import online.rendatra.hub.core.database.toDto
import online.rendatra.hub.core.database.toEntity
import online.rendatra.hub.core.datastore.TokenManager
import online.rendatra.hub.data.api.MemosApiService
import online.rendatra.hub.data.model.CreateAttachmentRequest
import online.rendatra.hub.data.model.CreateMemoRequest
import online.rendatra.hub.data.model.MemoAttachmentDto
import online.rendatra.hub.data.model.MemoDto
import online.rendatra.hub.data.model.UpdateMemoRequest
import online.rendatra.hub.data.model.preserveOrAppendSyncTag
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.HttpException

/**
 * Offline-first sync engine that processes queued user actions when network
 * becomes available.
 *
 * Reads from [PendingActionDao], determines which [BlogPlatform] (or Memos)
 * owns each action, calls the appropriate API, and on 2xx success deletes the
 * action from the Room queue. On failure, increments [retry_count] for backoff.
 *
 * Two execution paths:
 * 1. **Blog ops** — processed via the adapter registry.
 * 2. **Memo ops** — processed via [MemosApiService] directly, using
 *    [MemoEntity.name] for update/delete and the local memo entity for creates.
 */
@Singleton
class OfflineSyncEngine @Inject constructor(
    private val pendingActionDao: PendingActionDao,
    private val memoDao: MemoDao,
    private val memosApi: MemosApiService,
    private val tokenManager: TokenManager
) {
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

    companion object {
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
    }

    /**
     * Flush all pending actions through the appropriate platform adapter.
     *
     * Once an Update succeeds for a target, any older Update seen for the same
     * target in this pass is removed as well (only the newest payload counts).
     *
     * Blog operations are routed through the adapter registry.
     * Memo operations are processed via [MemosApiService] directly.
     */
    suspend fun processQueue(
        registry: PlatformAdapterRegistry,
        maxRetries: Int = 5,
        onProgress: (processed: Int, total: Int) -> Unit = { _, _ -> },
        shouldPauseAndReschedule: () -> Unit = {},
        onFailureNote: (String) -> Unit = {}
    ): Int {
        // When offline, nothing is fetched or touched and the reported count is 0.
        if (!NetworkMonitor.isOnline) return 0

        // maxRetries is passed into the batch query, so the number of actions processed here
        // depends on that query.
        val actions = getBatchWithRetryLimit(maxRetries)
        val batchSize = actions.size
        if (batchSize == 0) return 0

        var successCount = 0

        // Memo actions are processed in sequential chunks of 50 items.
        val memoActions = actions.filter { it.platformCode == "memos" }
        // Each action goes to exactly one path, because the two filters use opposite tests on the
        // same platformCode.
        val nonMemoActions = actions.filter { it.platformCode != "memos" }

        // Track the latest UPDATE payload per entityId — only the newest survives.
        val latestUpdateByEntity = mutableMapOf<String, PendingActionEntity>()

        // Process blog operations through the registry
        for (action in nonMemoActions) {
            // Called before every action so the caller can pause or reschedule between steps, and
            // onProgress then reports the success count so far against the batch size.
            shouldPauseAndReschedule()
            onProgress(successCount, batchSize)
            try {
                val adapter = registry.getAdapter(
                    AccountRepository.getPlatformByCode(action.platformCode)
                )
                // An exception from the adapter lookup or from processAction falls to the catch
                // below, which counts one retry for this action alone.
                val result = processAction(adapter, action)
                when (result) {
                    // In Kotlin this break leaves the for loop over blog actions, not just the
                    // when, so later blog actions wait for a later pass.
                    SyncOutcome.PrerequisiteWait -> {
                        // Blocked on an external prerequisite.
                        // This action and the remaining blog actions are left untouched:
                        // retry_count is not incremented and nothing is deleted.
                        // Stop processing blog actions immediately.
                        break
                    }
                    SyncOutcome.Success -> {
                        // If this was an UPDATE, mark all prior UPDATEs for this entity as consumed
                        if (action.actionType == "UPDATE") {
                            // latestUpdateByEntity is keyed by localEntityId and shared by both
                            // loops, so a later memo UPDATE is compared with entries recorded
                            // earlier in the same pass.
                            val prior = latestUpdateByEntity[action.localEntityId]
                            if (prior != null && prior != action) {
                                pendingActionDao.deleteAction(prior)
                                successCount++
                            }
                            latestUpdateByEntity[action.localEntityId] = action
                        }
                        pendingActionDao.deleteAction(action)
                        successCount++
                    }
                    SyncOutcome.Drop -> {
                        pendingActionDao.deleteAction(action)
                        successCount++
                    }
                    // The action stays queued with a higher retry_count, which is then passed to
                    // the batch query as maxRetries on the next pass.
                    SyncOutcome.TransientRetry -> {
                        pendingActionDao.incrementRetryCount(action.actionId)
                    }
                    // A permanent failure removes the action like a success does, but it is not
                    // added to successCount.
                    SyncOutcome.PermanentFailure -> {
                        pendingActionDao.deleteAction(action)
                    }
                }
            } catch (e: Exception) {
                // The note shown to the caller is in Russian. It uses the exception's localized
                // message, then its plain message, then a fixed fallback text.
                val note = "платформа ${action.platformCode} заблокировала запрос: " +
                    (e.localizedMessage ?: e.message ?: "неизвестная ошибка")
                onFailureNote(note)
                pendingActionDao.incrementRetryCount(action.actionId)
            }
        }

        // Process memo operations via MemosApiService direct chunks of 50
        if (memoActions.isNotEmpty()) {
            val chunkSize = 50
            // Walks the memo actions in steps of 50. For 120 actions chunkStart is 0, 50 and 100,
            // and the last chunk holds items 100 to 119.
            for (chunkStart in memoActions.indices step chunkSize) {
                shouldPauseAndReschedule()
                // minOf keeps the last, shorter chunk inside the list, so subList never goes past
                // the end.
                val chunkEnd = minOf(chunkStart + chunkSize, memoActions.size)
                val chunk = memoActions.subList(chunkStart, chunkEnd)
                try {
                    for (action in chunk) {
                        shouldPauseAndReschedule()
                        onProgress(successCount, batchSize)
                        val result = processMemoAction(action, onFailureNote)
                        when (result) {
                            // This break ends the loop over the current chunk only. Its remaining
                            // actions stay queued untouched, and the outer loop moves on to the
                            // next chunk.
                            SyncOutcome.PrerequisiteWait -> break // keep the rest of the chunk
                            SyncOutcome.Success -> {
                                if (action.actionType == "UPDATE") {
                                    val prior = latestUpdateByEntity[action.localEntityId]
                                    if (prior != null && prior != action) {
                                        pendingActionDao.deleteAction(prior)
                                        successCount++
                                    }
                                    latestUpdateByEntity[action.localEntityId] = action
                                }
                                pendingActionDao.deleteAction(action)
                                successCount++
                            }
                            SyncOutcome.Drop -> {
                                pendingActionDao.deleteAction(action)
                                successCount++
                            }
                            SyncOutcome.TransientRetry -> {
                                pendingActionDao.incrementRetryCount(action.actionId)
                            }
                            SyncOutcome.PermanentFailure -> {
                                pendingActionDao.deleteAction(action)
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Increment retry for every action in the failed chunk.
                    for (action in chunk) {
                        // Any exception thrown while a chunk is processed, such as the
                        // HttpException from a failed DELETE, ends that chunk and counts one retry
                        // for every action in it.
                        pendingActionDao.incrementRetryCount(action.actionId)
                    }
                }
            }
        }
        // One last progress call reports the final count. successCount includes dropped actions
        // and older UPDATEs deleted for the same entity.
        onProgress(successCount, batchSize)
        return successCount
    }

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
                // stored locally. Exceptions from this call go to the chunk's catch in
                // processQueue.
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
                        val finalFailureNote = e.localizedMessage ?: e.message ?: "Memo reconciliation GET failed"
                        onFailureNote(finalFailureNote)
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
                                if (fileSize > 8L * 1024L * 1024L) {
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
                    // Any other status throws here, which reaches the chunk's catch in
                    // processQueue and counts a retry for the whole chunk.
                    throw HttpException(resp)
                }
                SyncOutcome.Success
            }
            else -> SyncOutcome.Drop
        }
    }

}
