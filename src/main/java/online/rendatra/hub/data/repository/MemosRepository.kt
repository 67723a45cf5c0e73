/*
 * Keeps a Room cache of memos in step with a Memos server, and falls back to local storage plus a
 * queued offline sync when there is no token or a network call fails. Reads go through
 * localMemosFlow. refreshMemos pages the server list, resolves creator names and writes the result
 * under memoCacheMutex, so it cannot interleave with create and update writes that mark memos as
 * recently synced. Create, update and delete try the server first when logged in and return
 * failures for clear client rejections. Otherwise they write locally, enqueue an action on
 * OfflineSyncEngine and schedule OfflineSyncWorker when a Context exists. Login stores the token,
 * tries to swap it for a personal access token, clears remote rows, pushes local drafts and
 * refreshes.
 */
package online.rendatra.hub.data.repository

import android.content.Context

import dagger.hilt.android.qualifiers.ApplicationContext

import java.io.File
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import online.rendatra.hub.core.database.MemoDao
import online.rendatra.hub.core.database.toDto
import online.rendatra.hub.core.database.toEntity
import online.rendatra.hub.core.datastore.TokenManager
import online.rendatra.hub.core.sync.OfflineSyncEngine
import online.rendatra.hub.core.sync.OfflineSyncWorker
import online.rendatra.hub.data.api.MemosApiService
import online.rendatra.hub.data.model.CreateAttachmentRequest
import online.rendatra.hub.data.model.CreateMemoRequest
import online.rendatra.hub.data.model.CreatePersonalAccessTokenRequest
import online.rendatra.hub.data.model.CreateUserRequest
import online.rendatra.hub.data.model.MemoAttachmentDto
import online.rendatra.hub.data.model.MemoDto
import online.rendatra.hub.data.model.PasswordCredentials
import online.rendatra.hub.data.model.SignInRequest
import online.rendatra.hub.data.model.SignInResponse
import online.rendatra.hub.data.model.UpdateMemoRequest
import online.rendatra.hub.data.model.UserDto
import online.rendatra.hub.data.model.preserveOrAppendSyncTag

import org.json.JSONObject

import retrofit2.HttpException

/**
 * One shared instance holds userMapCache and memoCacheMutex, and the mutex only serializes writers
 * that go through the same instance.
 */
@Singleton
class MemosRepository private constructor(
    private val context: Context?,
    private val apiService: MemosApiService,
    private val memoDao: MemoDao,
    private val tokenManager: TokenManager,
    private val syncEngine: OfflineSyncEngine,
    isTest: Boolean
) {

    /**
     * The injected path always supplies a Context, so every context?.let below schedules
     * OfflineSyncWorker. The test constructor passes null, so those calls are skipped.
     */
    @Inject
    constructor(
        @ApplicationContext context: Context,
        apiService: MemosApiService,
        memoDao: MemoDao,
        tokenManager: TokenManager,
        syncEngine: OfflineSyncEngine
    ) : this(context, apiService, memoDao, tokenManager, syncEngine, false)

    // 测试用构造：不提供 Context，不调度后台同步
    constructor(
        apiService: MemosApiService,
        memoDao: MemoDao,
        tokenManager: TokenManager,
        syncEngine: OfflineSyncEngine
    ) : this(null, apiService, memoDao, tokenManager, syncEngine, true)

    // 获取本地 Room 缓存数据流
    val localMemosFlow: Flow<List<MemoDto>> = memoDao.getAllMemos().map { entities ->
        entities.map { it.toDto() }
    }

    /**
     * These flows come straight from TokenManager, so observers see login state and identity as
     * stored there, not as held by this repository.
     */
    val isMemosLoggedInFlow: Flow<Boolean> = tokenManager.isMemosLoggedInFlow()
    val memosUsernameFlow: Flow<String?> = tokenManager.getMemosUsernameFlow()
    val memosUserIdFlow: Flow<String?> = tokenManager.getMemosUserIdFlow()
    val memosUserRoleFlow: Flow<String?> = tokenManager.getMemosUserRoleFlow()

    /**
     * Maps both a user's resource name and plain username to the display name. Nothing in this
     * class clears it, so entries from an earlier login stay until they are overwritten.
     */
    private val userMapCache = ConcurrentHashMap<String, String>()
    /**
     * Guards the step that reads recently synced names and writes the refresh result, against
     * create and update steps that mark a memo synced and insert it.
     */
    private val memoCacheMutex = Mutex()

    /**
     * Returns the live map itself rather than a copy. With no token it returns whatever was cached
     * earlier without a network call, and a failed fetch leaves the old entries in place.
     */
    suspend fun fetchAndCacheUsers(): Map<String, String> {
        val memosToken = tokenManager.getMemosToken()
        if (memosToken.isNullOrBlank()) return userMapCache
        try {
            val response = apiService.getUsers()
            response.users.forEach { user ->
                val name = user.effectiveDisplayName
                // Blank keys and blank display names are skipped, so a lookup never yields an
                // empty name. For example, a user with name "users/4", username "alice" and
                // display name "Alice" adds two keys that both map to "Alice".
                if (user.name.isNotBlank() && name.isNotBlank()) {
                    userMapCache[user.name] = name
                }
                if (user.username.isNotBlank() && name.isNotBlank()) {
                    userMapCache[user.username] = name
                }
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            // Ignore user list fetch failures
        }
        return userMapCache
    }

    // 从云端刷新日记，并更新本地缓存
    suspend fun refreshMemos(): Result<List<MemoDto>> {
        // With no token, the cached rows are returned unchanged instead of calling the server, so
        // local-only mode still gets a list.
        return try {
            val memosToken = tokenManager.getMemosToken()
            if (memosToken.isNullOrBlank()) {
                val localEntities = memoDao.getAllMemos().first()
                return Result.success(localEntities.map { it.toDto() })
            }

            // 自动迁移：旧版令牌（以 ey 开头）尝试换取 PAT
            if (memosToken.startsWith("ey")) {
                // Any failure inside is swallowed, so the refresh goes on with the stored token
                // either way.
                upgradeToPersonalAccessTokenIfNeeded()
            }

            // Users are fetched before memos so the name map is ready for creator resolution
            // below.
            val currentUsersMap = fetchAndCacheUsers()
            
            // 获取缓存的当前登录用户信息，用于本地 Fallback 精准匹配名字
            val cachedUserId = tokenManager.getCachedMemosUserId()
            val cachedUsername = tokenManager.getCachedMemosUsername()

            // Taken before paging starts. Later, 30000 ms is subtracted to form the recently
            // synced window: a start of 100000 ms keeps memos marked synced after 70000 ms.
            val refreshStartTime = System.currentTimeMillis()
            
            // 多页分页拉取，每页 100 条，最多 50 页
            val allRemoteMemos = mutableListOf<MemoDto>()
            var nextPageToken: String? = null
            var pageCount = 0
            val pageSize = 100
            var isFullyFetched = false

            // Stops on a blank page token or after 50 pages, so at most 5000 memos. If page 50
            // still returns a token, isFullyFetched stays false.
            do {
                val response = apiService.getMemos(pageSize = pageSize, pageToken = nextPageToken)
                allRemoteMemos.addAll(response.memos)
                pageCount++
                nextPageToken = response.nextPageToken
                
                if (nextPageToken.isNullOrBlank()) {
                    isFullyFetched = true
                }
            } while (!nextPageToken.isNullOrBlank() && pageCount < 50) 

            // 匹配 users 映射表，匹配不到则回退使用缓存的用户名，再不行则解析 creator ID (例如 "users/4" -> "4")
            val remoteDtos = allRemoteMemos.map { memo ->
                val mappedName = memo.creator?.let { currentUsersMap[it] }
                    ?: if (!cachedUserId.isNullOrBlank() && memo.creator == cachedUserId) cachedUsername else null
                
                // Resolution order is the user map, then the cached username when the creator
                // equals the cached user id, then the creator with the "users/" prefix stripped.
                // "users/9" with no match becomes "9", and a null creator gives a null
                // creatorName.
                val creatorName = mappedName ?: memo.creator?.substringAfter("users/")
                memo.copy(creatorName = creatorName)
            }

            // 写入本地缓存
            val memoFilterResult = memoCacheMutex.withLock {
                // Pending deletes are read inside the lock, so a memo deleted offline is not
                // written back by this refresh.
                val pendingDeleteNames = syncEngine.getPendingDeleteMemoNames()
                // Names synced since 30 seconds before the refresh began are passed to
                // reconciliation as names to keep.
                val recentlySyncedNames = syncEngine.getRecentlySyncedMemoNames(refreshStartTime - 30000L)

                // 剔除处于待删除队列中的 memo，避免已删除的日记重新出现
                val filteredRemoteDtos = remoteDtos.filter { !pendingDeleteNames.contains(it.name) }

                // 只有在完整拉取全部分页后，才进行云端对账（清理未出现在服务器列表中的本地旧同步记录）；
                // 最近 30 秒内同步过的日记不会被清理。
                if (isFullyFetched) {
                    // Only a complete listing is used to reconcile, with the recently synced names
                    // protecting rows the server list may not show yet.
                    memoDao.syncRemoteMemos(filteredRemoteDtos.map { it.toEntity() }, recentlySyncedNames.toList())
                } else {
                    // A truncated listing only upserts rows. Missing memos are not removed,
                    // because absence from a partial list says nothing.
                    memoDao.insertMemos(filteredRemoteDtos.map { it.toEntity() })
                }
                // The returned list holds only server memos, minus pending deletes, and never
                // includes local drafts.
                filteredRemoteDtos
            }

            Result.success(memoFilterResult)
        } catch (e: kotlinx.coroutines.CancellationException) {
            // Cancellation is rethrown so coroutine cancellation is not turned into a
            // Result.failure. The other methods follow the same pattern.
            throw e
        } catch (e: Exception) {
            // A 401 is mapped to the same re-login message that handleAuthException produces, and
            // all other errors are returned unchanged.
            if (e is HttpException && e.code() == 401) {
                Result.failure(Exception("登录会话已过期，请重新登录账号（新版登录后将永久保持在线）"))
            } else {
                Result.failure(e)
            }
        }
    }

    /**
     * Without a token this fails before any network call. With one, a 401 from the upload is
     * rewritten by handleAuthException.
     */
    suspend fun uploadAttachment(
        filename: String,
        type: String,
        base64Content: String
    ): Result<MemoAttachmentDto> {
        val memosToken = tokenManager.getMemosToken()
        if (memosToken.isNullOrBlank()) {
            return Result.failure(Exception("当前为本地私密模式，照片同步需登录云端账号"))
        }
        return try {
            val req = CreateAttachmentRequest(filename, type, base64Content)
            val resp = apiService.uploadAttachment(req)
            Result.success(resp)
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(handleAuthException(e))
        }
    }

    /**
     * Tries the server only when logged in. Any upload failure, including a 401, falls through to
     * writing rawBytes to disk. base64Content is used only for the upload.
     */
    suspend fun uploadOrStageAttachment(
        localImagesDir: File,
        filename: String,
        mimeType: String,
        base64Content: String,
        rawBytes: ByteArray
    ): Result<MemoAttachmentDto> {
        val memosToken = tokenManager.getMemosToken()
        if (!memosToken.isNullOrBlank()) {
            val uploadRes = uploadAttachment(filename, mimeType, base64Content)
            // A successful upload returns right away, so the local file is never written in that
            // case.
            if (uploadRes.getOrNull() != null) {
                return Result.success(uploadRes.getOrThrow())
            }
        }

        return try {
            // mkdirs creates missing parent directories too. If it fails, writeBytes throws and
            // the catch below returns the failure.
            if (!localImagesDir.exists()) {
                localImagesDir.mkdirs()
            }
            // The millisecond prefix keeps two files with the same name apart, for example
            // "12345_photo.jpg" and "12346_photo.jpg".
            val localFile = File(localImagesDir, "${System.currentTimeMillis()}_$filename")
            localFile.writeBytes(rawBytes)

            Result.success(
                MemoAttachmentDto(
                    filename = filename,
                    type = mimeType,
                    externalLink = "file://${localFile.absolutePath}"
                )
            )
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // 创建日记（默认 PRIVATE），支持 attachments
    suspend fun createMemo(
        content: String, 
        visibility: String = "PRIVATE",
        attachments: List<MemoAttachmentDto> = emptyList()
    ): Result<MemoDto> {
        // With no token the memo is saved with sync off, so it stays a private local memo and
        // nothing is queued.
        val memosToken = tokenManager.getMemosToken()
        if (memosToken.isNullOrBlank()) {
            return saveLocalOrOfflineMemo(content, visibility, attachments, false, null)
        }

        val hasLocalAttachments = attachments.any { it.externalLink?.startsWith("file://") == true }
        if (hasLocalAttachments) {
            return saveLocalOrOfflineMemo(content, visibility, attachments, true, null)
        }

        return try {
            val req = CreateMemoRequest(content = content, visibility = visibility, attachments = attachments)
            val respDto = apiService.createMemo(req)
            
            // 云端返回可能不含 creator，本地补全创建者信息
            val localCreatorId = tokenManager.getCachedMemosUserId()
            // The creator is taken from the cache only when the response lacks one, but
            // creatorName is always replaced with the cached username.
            val localCreatorName = tokenManager.getCachedMemosUsername()
            val safeRespDto = respDto.copy(
                creator = respDto.creator ?: localCreatorId,
                creatorName = localCreatorName
            )

            // Marking and inserting happen together under the lock, so a refresh that reconciles
            // afterwards treats this memo as recently synced and keeps it.
            memoCacheMutex.withLock {
                syncEngine.markMemoRecentlySynced(safeRespDto.name)
                memoDao.insertMemo(safeRespDto.toEntity())
            }
            Result.success(safeRespDto)
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            // 判断是否为明确的客户端拒绝错误 (400/401/403/413/422)
            if (e is HttpException && e.code() in listOf(400, 401, 403, 413, 422)) {
                // Only these five codes fail outright; 422 gives "请求参数错误… (HTTP 422)". Any other
                // code, or a network exception, goes to a local save with sync requested, keeping
                // the original error.
                val errorMsg = when (e.code()) {
                    401 -> handleAuthException(e).message
                    403 -> "权限不足，无法发布便签 (HTTP 403)"
                    413 -> "附件或内容过大，超出服务器限制 (HTTP 413)"
                    else -> "请求参数错误，无法发布便签 (HTTP ${e.code()})"
                }
                Result.failure(Exception(errorMsg))
            } else {
                // 其他错误（服务器错误、网络异常等）执行本地兜底保存
                saveLocalOrOfflineMemo(content, visibility, attachments, true, e)
            }
        }
    }

    /**
     * Builds a memo with a name of the form "memos/local_<millis>_<first 8 UUID chars>". The
     * "memos/local_" prefix is what updateMemo and deleteMemo use to detect drafts.
     */
    private suspend fun saveLocalOrOfflineMemo(
        content: String,
        visibility: String,
        attachments: List<MemoAttachmentDto>,
        isSyncRequested: Boolean,
        originalException: Exception?
    ): Result<MemoDto> {
        return try {
            val nowIso = DateTimeFormatter.ISO_INSTANT.format(Instant.now())
            val localId = System.currentTimeMillis()
            val fakeName = "memos/local_${localId}_${UUID.randomUUID().toString().take(8)}"
            val tagsRegex = "#([\\w\\u4e00-\\u9fa5]+)".toRegex()
            val tags = tagsRegex.findAll(content).map { it.groupValues[1] }.toList()

            val mockDto = MemoDto(
                name = fakeName,
                content = content,
                createTime = nowIso,
                updateTime = nowIso,
                creator = null,
                creatorName = if (isSyncRequested) tokenManager.getCachedMemosUsername() else null,
                visibility = visibility,
                tags = tags,
                attachments = attachments
            )
            
            // The row is inserted before the CREATE action is enqueued, so the queued action names
            // a row that already exists.
            memoDao.insertMemo(mockDto.toEntity())
            
            if (isSyncRequested) {
                // Only the name is queued, with no payload.
                syncEngine.enqueueAction("MEMO", "CREATE", localEntityId = fakeName)
                context?.let { OfflineSyncWorker.schedule(it) }
            }
            
            Result.success(mockDto)
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (dbEx: Exception) {
            // 本地保存失败时，优先返回最初的异常，否则返回存储异常
            Result.failure(originalException?.let { handleAuthException(it) } ?: dbEx)
        }
    }

    // 更新日记
    suspend fun updateMemo(
        name: String,
        content: String,
        visibility: String
    ): Result<MemoDto> {
        val memosToken = tokenManager.getMemosToken()
        val currentUserId = tokenManager.getCachedMemosUserId()
        val currentUsername = tokenManager.getCachedMemosUsername()

        // Names without the "memos/local_" prefix are treated as server memos and need a token.
        // Drafts are edited only locally.
        if (!name.startsWith("memos/local_")) {
            if (memosToken.isNullOrBlank()) {
                return Result.failure(Exception("未登录，无法修改云端日记"))
            }

            // Reads the full cached list once and searches it in order, so the cost grows with the
            // cache size.
            val localEntity = memoDao.getAllMemos().first().find { it.name == name }
            if (localEntity != null) {
                val creatorId = localEntity.creator
                // Ownership is checked only when the cached row has a creator. An uncached memo,
                // or one with a blank creator, goes straight to the server.
                if (!creatorId.isNullOrBlank()) {
                    val isOwnerById = (!currentUserId.isNullOrBlank() && creatorId == currentUserId)
                    // A name match counts when the creator equals the username, when the creator
                    // minus "users/" equals it ignoring case ("users/Alice" and "alice"), or when
                    // creatorName equals it ignoring case. Unlike delete, there is no ADMIN
                    // bypass.
                    val isOwnerByName = (!currentUsername.isNullOrBlank() && (
                        creatorId == currentUsername ||
                        creatorId.substringAfter("users/").equals(currentUsername, ignoreCase = true) ||
                        localEntity.creatorName.equals(currentUsername, ignoreCase = true)
                    ))

                    if (!isOwnerById && !isOwnerByName) {
                        return Result.failure(Exception("权限不足：日记属于其他成员，您不能修改他人的日记内容"))
                    }
                }
            }

            // 修改时保留旧内容中的同步标记
            val safeContent = preserveOrAppendSyncTag(content, localEntity?.content)

            // Sends the tag-preserved content, so the sync tag from the old cached content is
            // carried into the update.
            try {
                val req = UpdateMemoRequest(content = safeContent, visibility = visibility)
                val respDto = apiService.updateMemo(name, req)
                
                // Each creator field falls back from the response, to the cached row, to the
                // current cached user.
                val safeCreatorId = respDto.creator ?: localEntity?.creator ?: currentUserId
                val safeCreatorName = respDto.creatorName ?: localEntity?.creatorName ?: currentUsername
                val safeRespDto = respDto.copy(creator = safeCreatorId, creatorName = safeCreatorName)

                // Marked recently synced under the lock, like a new memo, so reconciliation within
                // 30 seconds keeps it.
                memoCacheMutex.withLock {
                    syncEngine.markMemoRecentlySynced(safeRespDto.name)
                    memoDao.insertMemo(safeRespDto.toEntity())
                }
                return Result.success(safeRespDto)
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                // 明确的客户端拒绝错误 (400/401/403/413/422) 直接返回
                if (e is HttpException && e.code() in listOf(400, 401, 403, 413, 422)) {
                    // Client rejections return at once with 401 rewritten, and nothing is written
                    // locally.
                    return Result.failure(handleAuthException(e))
                }

                // 其他错误（服务器错误、网络异常等）执行本地兜底修改
                return try {
                    // From here, server errors and network failures become an optimistic local
                    // edit plus a queued UPDATE.
                    val nowIso = DateTimeFormatter.ISO_INSTANT.format(Instant.now())
                    val tagsRegex = "#([\\w\\u4e00-\\u9fa5]+)".toRegex()
                    val tags = tagsRegex.findAll(safeContent).map { it.groupValues[1] }.toList()

                    // A cached row keeps its createTime and creator, and its tags are stored as a
                    // comma-joined string. An uncached memo gets a fresh row whose createTime is
                    // now.
                    val updatedEntity = if (localEntity != null) {
                        localEntity.copy(
                            content = safeContent,
                            visibility = visibility,
                            updateTime = nowIso,
                            tagsString = tags.joinToString(",")
                        )
                    } else {
                        val mockDto = MemoDto(
                            name = name,
                            content = safeContent,
                            createTime = nowIso,
                            updateTime = nowIso,
                            creator = currentUserId,
                            creatorName = currentUsername,
                            visibility = visibility,
                            tags = tags
                        )
                        mockDto.toEntity()
                    }
                    
                    // Marked recently synced, so a refresh in the next 30 seconds counts it as
                    // just synced when reconciling.
                    memoCacheMutex.withLock {
                        syncEngine.markMemoRecentlySynced(name)
                        memoDao.insertMemo(updatedEntity)
                    }
                    
                    // 构建同步载荷 JSON
                    val payload = JSONObject()
                        .put("content", safeContent)
                        .put("visibility", visibility)
                    // The payload carries only content and visibility, and the memo name travels
                    // as resourceId.
                    syncEngine.enqueueAction("MEMO", "UPDATE", localEntityId = name, payloadJson = payload.toString())
                    context?.let { OfflineSyncWorker.schedule(it) }
                    
                    Result.success(updatedEntity.toDto())
                } catch (ce: kotlinx.coroutines.CancellationException) {
                    throw ce
                } catch (dbEx: Exception) {
                    // If the local fallback also fails, the original network error is returned
                    // (with 401 rewritten), not the database error.
                    Result.failure(handleAuthException(e))
                }
            }
        } else {
            // 如果是修改尚未上传的本地草稿，直接更新本地缓存即可
            return try {
                // Draft edits need no token. A name missing from the cache returns a failure
                // instead of creating a row.
                val localEntity = memoDao.getAllMemos().first().find { it.name == name }
                val baseEntity = localEntity ?: return Result.failure(Exception("未找到待修改的本地日记"))
                
                // 保留旧内容中的同步标记
                val safeNewContent = preserveOrAppendSyncTag(content, baseEntity.content)

                // 直接修改原始数据库项
                val tagsRegex = "#([\\w\\u4e00-\\u9fa5]+)".toRegex()
                val tags = tagsRegex.findAll(safeNewContent).map { it.groupValues[1] }.toList()
                val nowIso = DateTimeFormatter.ISO_INSTANT.format(Instant.now())
                
                val updatedEntity = baseEntity.copy(
                    content = safeNewContent,
                    visibility = visibility,
                    updateTime = nowIso,
                    tagsString = tags.joinToString(",")
                )
                
                // Only the row changes, and no sync action is queued in this branch.
                memoDao.insertMemo(updatedEntity)
                Result.success(updatedEntity.toDto())
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }

    // 删除当前已登录用户创建的日记，支持离线删除
    suspend fun deleteMemo(name: String): Result<Unit> {
        try {
            val memosToken = tokenManager.getMemosToken()
            val currentUserId = tokenManager.getCachedMemosUserId()
            val currentUsername = tokenManager.getCachedMemosUsername()
            val currentRole = tokenManager.getCachedMemosUserRole()

            // 1. 如果是本地草稿或未登录（本地私有模式），直接在数据库和本地存储层删除
            if (memosToken.isNullOrBlank() || name.startsWith("memos/local_")) {
                // 读取本地记录失败时按无记录处理，仍继续删除
                val localEntity = try {
                    // Uses getLocalMemos here, and a failed read counts as no row, so the row
                    // delete below still runs.
                    memoDao.getLocalMemos().find { it.name == name }
                } catch (e: Exception) {
                    null
                }
                // The row is deleted before its files, so a failed file delete never leaves the
                // row behind.
                memoDao.deleteByName(name)
                if (localEntity != null) {
                    val dto = localEntity.toDto()
                    dto.attachments?.forEach { att ->
                        val link = att.externalLink
                        if (!link.isNullOrBlank() && link.startsWith("file://")) {
                            try {
                                val file = File(link.removePrefix("file://"))
                                if (file.exists() && file.isFile) {
                                    file.delete()
                                }
                            } catch (e: Exception) {}
                        }
                    }
                }
                return Result.success(Unit)
            }

            // 2. 云端日记删除拦截鉴权
            // 从本地数据库中查取该条日记，获取准确的创建者标识
            val localEntity = memoDao.getAllMemos().first().find { it.name == name }
            // Same ownership rule as update, plus an ADMIN role that may delete anyone's memo. An
            // uncached memo or a blank creator skips the check.
            if (localEntity != null) {
                val creatorId = localEntity.creator
                if (!creatorId.isNullOrBlank()) {
                    val isOwnerById = (!currentUserId.isNullOrBlank() && creatorId == currentUserId)
                    val isOwnerByName = (!currentUsername.isNullOrBlank() && (
                        creatorId == currentUsername ||
                        creatorId.substringAfter("users/").equals(currentUsername, ignoreCase = true) ||
                        localEntity.creatorName.equals(currentUsername, ignoreCase = true)
                    ))

                    if (!isOwnerById && !isOwnerByName && !currentRole.equals("ADMIN", ignoreCase = true)) {
                        return Result.failure(Exception("权限不足：您无权删除他人发布的日记"))
                    }
                }
            }

            // 3. 尝试即时向服务器发起删除请求；如果服务器返回 404，说明该日记云端根本不存在（可能已被删除或从未同步成功），直接完成本地离线清理
            try {
                // Both success and 404 fall through to a local delete, since 404 means the server
                // no longer has the memo.
                val resp = apiService.deleteMemo(name)
                if (!resp.isSuccessful && resp.code() != 404) {
                    // Other failed responses are rethrown so they share the error handling below.
                    throw HttpException(resp)
                }
                memoDao.deleteAnyByName(name)
                return Result.success(Unit)
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                // A 404 raised as an exception is treated the same as a 404 response.
                if (e is HttpException && e.code() == 404) {
                    memoDao.deleteAnyByName(name)
                    return Result.success(Unit)
                }
                
                // 4xx 客户端错误（408/429 除外）直接返回失败，不加入同步队列
                if (e is HttpException && e.code() in 400..499 && e.code() !in listOf(408, 429)) {
                    // 4xx codes other than 408 and 429 fail without a local delete. 403 gives
                    // "删除失败 (HTTP 403)", and 401 gives the re-login message.
                    val msg = when (e.code()) {
                        401 -> handleAuthException(e).message
                        else -> "删除失败 (HTTP ${e.code()})"
                    }
                    return Result.failure(Exception(msg))
                }
            }

            // 4. 兜底降级：对于网络断开、服务器 5xx 内部宕机、网关超时等情况，提供离线优先的乐观删除
            memoDao.deleteAnyByName(name)
            // Network errors, 5xx, 408 and 429 reach here. The row is removed first and a DELETE
            // is queued, which refresh later reads as a pending delete to hide the memo.
            syncEngine.enqueueAction("MEMO", "DELETE", localEntityId = name)
            context?.let { OfflineSyncWorker.schedule(it) }
            return Result.success(Unit)
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any error outside the inner try, such as from TokenManager or the DAO, is returned
            // with 401 rewritten.
            return Result.failure(handleAuthException(e))
        }
    }

    // 注册账号
    suspend fun register(username: String, password: String): Result<UserDto> {
        // A failed account creation returns that error unchanged. On success the account exists
        // and login is attempted next.
        return try {
            val req = CreateUserRequest(username = username, password = password)
            val resp = apiService.createUser(req)
            // 注册成功后自动尝试登录并获取 AccessToken
            val loginResult = login(username, password)
            // If the automatic login fails, a failure is returned even though the account was
            // created, and the message says so.
            if (loginResult.isSuccess) {
                Result.success(resp)
            } else {
                Result.failure(Exception("注册成功，但自动登录失败: ${loginResult.exceptionOrNull()?.message}"))
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // 登录账号
    suspend fun login(username: String, password: String): Result<SignInResponse> {
        return try {
            // Only the username is trimmed; the password is sent as given.
            val trimmedUsername = username.trim()
            val req = SignInRequest(passwordCredentials = PasswordCredentials(trimmedUsername, password))
            val responseBody = apiService.signIn(req)

            var effectiveToken = responseBody.accessToken
            if (effectiveToken.isNullOrBlank()) {
                return Result.failure(Exception("登录响应未包含有效 AccessToken"))
            }
            
            // The stored username prefers user.username, then user.name minus "users/", then the
            // trimmed input. A blank username with name "users/7" gives "7".
            val actualUsername = responseBody.user?.username?.takeIf { it.isNotBlank() }
                ?: responseBody.user?.name?.substringAfter("users/")?.takeIf { it.isNotBlank() }
                ?: trimmedUsername

            val displayNameFromUser = responseBody.user?.name?.takeIf { it.isNotBlank() }
            // The role defaults to "USER" when the response has none, so the ADMIN delete bypass
            // needs an explicit role.
            val userRole = responseBody.user?.role?.takeIf { !it.isNullOrBlank() } ?: "USER"

            // The access token is stored before the PAT request, so if that request fails the
            // saved token is still the access token.
            tokenManager.saveMemosUser(actualUsername, effectiveToken, displayNameFromUser, userRole)

            try {
                val patResp = apiService.createPersonalAccessToken(
                    actualUsername,
                    CreatePersonalAccessTokenRequest(description = "SampleHub Mobile Client", expiresInDays = 0)
                )
                // A blank PAT keeps the access token. expiresInDays is requested as 0.
                if (patResp.token.isNotBlank()) {
                    effectiveToken = patResp.token
                }
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                // 失败时保留原有的 accessToken
            }

            // Saved again with the PAT when one was obtained, along with the same name and role.
            tokenManager.saveMemosUser(actualUsername, effectiveToken, displayNameFromUser, userRole)
            // Remote rows from any earlier account are cleared before drafts are pushed and the
            // new account's memos are fetched.
            memoDao.clearRemoteMemos()
            
            // 登录成功后，将本地未同步的草稿推送到云端，避免草稿丢失
            syncLocalMemosToCloud()
            
            // 登录成功后立即拉取云端日记，刷新本地缓存
            refreshMemos()

            // The results of syncLocalMemosToCloud and refreshMemos are not checked, so login
            // succeeds even if both fail.
            Result.success(responseBody)
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // 退出登录
    suspend fun logout(): Result<Unit> {
        // Only auth data and remote rows are cleared. userMapCache is left as it is.
        return try {
            tokenManager.clearMemosAuth()
            memoDao.clearRemoteMemos()
            Result.success(Unit)
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Needs a stored username. The new token is saved through the two-argument saveMemosUser, and
     * any failure keeps the current token.
     */
    private suspend fun upgradeToPersonalAccessTokenIfNeeded() {
        try {
            val username = tokenManager.getMemosUsername()
            if (username.isNullOrBlank()) return
            val patResp = apiService.createPersonalAccessToken(
                username,
                CreatePersonalAccessTokenRequest(description = "SampleHub Mobile Client", expiresInDays = 0)
            )
            if (patResp.token.isNotBlank()) {
                tokenManager.saveMemosUser(username, patResp.token)
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            // 升级失败，保留旧 Token
        }
    }

    /**
     * Only an HttpException with code 401 is replaced. Every other exception is returned as is, so
     * callers keep its type and message.
     */
    private fun handleAuthException(e: Exception): Exception {
        if (e is HttpException && e.code() == 401) {
            return Exception("登录会话已过期，请重新登录账号（新版登录后将永久保持在线）")
        }
        return e
    }

    /**
     * Queues a CREATE for each local draft not already queued, then processes the queue right away
     * and schedules the worker to retry what remains. Errors are swallowed so login is unaffected.
     */
    internal suspend fun syncLocalMemosToCloud() {
        try {
            val localMemos = memoDao.getLocalMemos()
            if (localMemos.isEmpty()) return
            
            // 防止在登录后重复入队相同的本地草稿（例如两次快速登录或重复触发）
            val pendingCreateResourceIds = syncEngine.getPendingMemoCreateIds()
            
            // The check against pendingCreateResourceIds stops a second login from queuing the
            // same draft twice.
            localMemos.forEach { localEntity ->
                if (!pendingCreateResourceIds.contains(localEntity.name)) {
                    syncEngine.enqueueAction("MEMO", "CREATE", localEntityId = localEntity.name)
                }
            }
            // Runs the queue inline, so login waits for these uploads before refreshMemos runs.
            syncEngine.processPendingQueue()
            context?.let { OfflineSyncWorker.schedule(it) }
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            // 上传失败不影响登录成功状态
        }
    }
}
