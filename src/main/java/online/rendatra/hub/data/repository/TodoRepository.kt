package online.rendatra.hub.data.repository

import android.content.Context
import android.util.Log
import androidx.glance.appwidget.updateAll
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.Collections
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import online.rendatra.hub.core.database.PendingActionEntity
import online.rendatra.hub.core.database.TodoDao
import online.rendatra.hub.core.database.toDomain
import online.rendatra.hub.core.database.toEntity
import online.rendatra.hub.core.notification.TodoAlarmScheduler
import online.rendatra.hub.core.notification.TodoNotificationHelper
import online.rendatra.hub.core.notification.UrgentAlarmPlayer
import online.rendatra.hub.core.sync.OfflineSyncEngine
import online.rendatra.hub.core.sync.OfflineSyncWorker
import online.rendatra.hub.core.util.DateTimeUtils
import online.rendatra.hub.data.api.VikunjaApiService
import online.rendatra.hub.data.model.TodoItem
import online.rendatra.hub.data.model.VikunjaTaskDto
import online.rendatra.hub.data.model.preserveOrAppendSyncTag
import online.rendatra.hub.data.model.sortedForDisplay
import online.rendatra.hub.data.model.syncUrgentMarker
import online.rendatra.hub.data.model.toDomain
import online.rendatra.hub.data.model.toVikunjaDto
import online.rendatra.hub.widget.TodoGlanceWidget
import org.json.JSONObject

/**
 * One instance is shared app-wide, so the mutex, the in-flight set and the mutation timestamps
 * below are shared by every caller.
 */
@Singleton
class TodoRepository private constructor(
    private val context: Context?,
    private val vikunjaApi: VikunjaApiService,
    private val todoDao: TodoDao,
    internal val syncEngine: OfflineSyncEngine,
    private val alarmScheduler: TodoAlarmScheduler,
    @Suppress("UNUSED_PARAMETER") isTest: Boolean
) {
    /**
     * Constructor used by Hilt; it passes the application context, so widget, notification and
     * worker calls run.
     */
    @Inject
    constructor(
        @ApplicationContext context: Context,
        vikunjaApi: VikunjaApiService,
        todoDao: TodoDao,
        syncEngine: OfflineSyncEngine,
        alarmScheduler: TodoAlarmScheduler
    ) : this(context, vikunjaApi, todoDao, syncEngine, alarmScheduler, false)

    // 无 Context 的构造（测试用），依赖 Context 的操作会被跳过
    constructor(
        vikunjaApi: VikunjaApiService,
        todoDao: TodoDao,
        syncEngine: OfflineSyncEngine,
        alarmScheduler: TodoAlarmScheduler
    ) : this(null, vikunjaApi, todoDao, syncEngine, alarmScheduler, true)

    companion object {
        private const val TAG = "TodoRepository"
        const val DEFAULT_PROJECT_ID = 1L
    }

    /**
     * Seeds the temp-id sequence from whichever is larger: the current time, or the last persisted
     * id plus 1000. Example: stored 5000 and clock 4000 give 6000, and the next create issues 6001
     * and uses id -6001. Without a context nothing is read or written and the seed is just the
     * clock.
     */
    private val tempIdCounter: AtomicLong by lazy {
        val prefs = context?.getSharedPreferences("todo_id_generator", Context.MODE_PRIVATE)
        val storedId = prefs?.getLong("last_issued_temp_id", 0L) ?: 0L
        val nextId = System.currentTimeMillis().let { if (it <= storedId) storedId + 1000 else it }
        prefs?.edit()?.putLong("last_issued_temp_id", nextId)?.apply()
        AtomicLong(nextId)
    }

    /**
     * Negative ids whose createTask call is still running; fetch cleanup and
     * migrateLocalTasksToSyncQueue skip them so a row is not deleted or queued twice before its
     * CREATE is recorded.
     */
    private val inFlightTempIds: MutableSet<Long> = Collections.synchronizedSet(mutableSetOf())
    /**
     * Serialises local writes against the merge step of a fetch, so a fetch cannot overwrite a row
     * changed while it held the lock.
     */
    private val repoMutationMutex = Mutex()
    /**
     * Maps a server id to the time of its last local change; a fetch compares these against its
     * own start time to protect fresh edits.
     */
    private val recentlyMutatedTodoTimestamps = ConcurrentHashMap<Long, Long>()

    /**
     * Only positive ids are recorded, because temp ids are already protected by the queue. Entries
     * older than 120 seconds are pruned on every call, so the map only holds recent edits.
     */
    private fun markTodoRecentlyMutated(todoId: Long, nowMillis: Long = System.currentTimeMillis()) {
        if (todoId > 0L) {
            recentlyMutatedTodoTimestamps[todoId] = nowMillis
            val cutoff = nowMillis - 120_000L
            recentlyMutatedTodoTimestamps.entries.removeIf { it.value < cutoff }
        }
    }

    /**
     * These flows pass through the sync engine's counters unchanged; localTodosFlow maps each
     * database emission to domain items.
     */
    val pendingSyncCountFlow: Flow<Int> = syncEngine.pendingCountFlow
    val deadLetterCountFlow: Flow<Int> = syncEngine.deadLetterCountFlow
    val localTodosFlow: Flow<List<TodoItem>> = todoDao.getAllTodosFlow().map { entities -> entities.map { it.toDomain() } }

    /**
     * Moves dead letters back into the queue, schedules the background worker and also drains the
     * queue right away on the IO dispatcher, so the retry does not wait for the worker.
     */
    suspend fun retryDeadLetters() {
        syncEngine.retryAllDeadLetters()
        context?.let { OfflineSyncWorker.schedule(it, true) }
        withContext(Dispatchers.IO) {
            syncEngine.processPendingQueue()
        }
    }

    suspend fun clearDeadLetters() {
        syncEngine.clearAllDeadLetters()
    }
    suspend fun hasVikunjaCredentials(): Boolean = syncEngine.hasVikunjaCredentials()
    suspend fun fetchFastTodos(): Result<List<TodoItem>> = fetchAllTasksFromVikunja()

    /**
     * Returns the server's task list sorted for display, not the database contents. Unsynced local
     * rows are kept in the database but are absent from this result.
     */
    suspend fun fetchAllTasksFromVikunja(): Result<List<TodoItem>> {
        return runCatching {
            // Single-device mode: returns the stored rows and skips the network, cleanup and alarm
            // rescheduling entirely.
            if (!syncEngine.hasVikunjaCredentials()) {
                Log.w(TAG, "fetchAllTasksFromVikunja: 未配置 Vikunja Token，仅加载本地待办 (单机模式)")
                return@runCatching todoDao.getAllTodos().map { it.toDomain() }
            }

            // Any unqueued negative rows are adopted first, so the orphan cleanup further down
            // finds them referenced by an action and leaves them alone.
            migrateLocalTasksToSyncQueue()
            try {
                // The queue is pushed before pulling so local edits reach the server first. A
                // failure here is ignored and the fetch continues.
                syncEngine.processPendingQueue()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // 不阻断后续本地清理/合并
            }

            // Edits stamped at or after this moment are treated as newer than anything the pages
            // below can contain.
            val fetchStart = System.currentTimeMillis()
            val fetchedTasks = mutableListOf<VikunjaTaskDto>()
            var page = 1
            var fetchedAllPages = false
            // Pages hold 100 tasks and the loop stops after page 50, so at most 5000 tasks are
            // read. fetchedAllPages becomes true only when an empty page is seen; hitting the cap
            // leaves it false.
            while (true) {
                val pageTasks = vikunjaApi.getAllTasks(page, 100)
                if (pageTasks.isEmpty()) {
                    fetchedAllPages = true
                    break
                }
                fetchedTasks += pageTasks
                if (page >= 50) break
                page += 1
            }

            val sortedItems = repoMutationMutex.withLock {
                val pendingIds = syncEngine.getPendingTodoIds()
                val deadIds = syncEngine.getDeadLetterTodoIds()
                val actionTodoIds = syncEngine.getAllReferencedTodoIds()
                // Example: a fetch starts at t=1000 and a toggle stamps t=1500, so that id is
                // protected; a stamp from t=900 is not.
                val recentMutationProtectedIds = recentlyMutatedTodoTimestamps.entries
                    .filter { it.value >= fetchStart }
                    .map { it.key }
                    .toSet()
                val unsyncedIds = pendingIds + deadIds + recentMutationProtectedIds

                // Stored due dates are rewritten in UTC form here, but localTodos keeps the values
                // read before the rewrite.
                val localTodos = todoDao.getAllTodos()
                val localUrgentById = localTodos.associate { it.id to it.isUrgent }
                localTodos.forEach { entity ->
                    val dueDate = entity.dueDate
                    if (!dueDate.isNullOrBlank()) {
                        val normalized = DateTimeUtils.normalizeIsoToUtc(dueDate)
                        if (normalized != null && normalized != dueDate) {
                            // 将历史时间统一转换并持久化为 UTC，避免不同时区导致显示漂移
                            todoDao.insert(entity.copy(dueDate = normalized))
                        }
                    }
                }

                val items = fetchedTasks.map { dto ->
                    val mapped = dto.toDomain()
                    // The urgent flag is ORed with the local one, so a locally urgent task stays
                    // urgent even when the server copy is not.
                    val localUrgent = localUrgentById[mapped.id] == true
                    mapped.copy(isUrgent = mapped.isUrgent || localUrgent)
                }
                val sorted = items.sortedForDisplay()
                val serverTaskIds = sorted.map { it.id }.toSet()

                // 清理本地中服务器端已删除的正数任务记录（但保留还在同步队列或死信中的任务）
                if (fetchedAllPages) {
                    localTodos.forEach { localTodo ->
                        if (localTodo.id > 0L && localTodo.id !in serverTaskIds && localTodo.id !in unsyncedIds) {
                            alarmScheduler.cancelAllForTodo(localTodo.id)
                            dismissNotificationAndRinging(localTodo.id)
                            todoDao.deleteById(localTodo.id)
                        }
                    }
                }

                // A negative row with no queued action and no running create cannot reach the
                // server anymore, so it and its alarms are dropped.
                localTodos.forEach { localTodo ->
                    if (localTodo.id < 0L && localTodo.id !in actionTodoIds && localTodo.id !in inFlightTempIds) {
                        Log.w(TAG, "Cleaning up orphan negative task ${localTodo.id}: ${localTodo.title}")
                        alarmScheduler.cancelAllForTodo(localTodo.id)
                        todoDao.deleteById(localTodo.id)
                    }
                }

                // Rows for unsynced or recently edited ids are not overwritten, so local changes
                // survive until their queued action has been sent.
                val toStore = sorted.filter { it.id !in unsyncedIds }
                if (toStore.isNotEmpty()) {
                    todoDao.insertAll(toStore.map { it.toEntity() })
                }

                sorted
            }

            triggerWidgetUpdate()

            // Alarms are rebuilt from the merged database, not from the server list. A failure
            // here is logged and does not fail the fetch.
            try {
                val allTodos = todoDao.getAllTodos().map { it.toDomain() }
                alarmScheduler.rescheduleAll(allTodos)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "rescheduleAll failed non-critically", e)
            }

            sortedItems
        }.onFailure { if (it is CancellationException) throw it }
    }

    suspend fun toggleTaskDone(task: TodoItem): Result<TodoItem> {
        return runCatching {
            val updatedTask = repoMutationMutex.withLock {
                // The flip is applied to the stored row when one exists, so a stale caller copy
                // cannot undo a newer state.
                val dbEntity = todoDao.getTodoById(task.id)
                val currentTask = dbEntity?.toDomain() ?: task
                currentTask.copy(done = !currentTask.done).also { next ->
                    markTodoRecentlyMutated(next.id)
                    todoDao.insert(next.toEntity())
                }
            }
            triggerWidgetUpdate()

            // A finished task loses its alarms, notification and ringing; a reopened one gets its
            // reminder scheduled again.
            if (updatedTask.done) {
                alarmScheduler.cancelAllForTodo(updatedTask.id)
                dismissNotificationAndRinging(updatedTask.id)
            } else {
                alarmScheduler.scheduleReminder(updatedTask)
            }

            if (!syncEngine.hasVikunjaCredentials()) return@runCatching updatedTask

            suspend fun enqueueToggle(): TodoItem {
                // The payload carries the target done state rather than a flip, so replaying the
                // action gives the same result.
                syncEngine.enqueueAction("TODO", "TOGGLE_DONE", task.id.toString(), """{"done":${updatedTask.done}}""")
                context?.let { OfflineSyncWorker.schedule(it) }
                return updatedTask
            }

            // A temp id has no server counterpart yet, so the toggle can only be queued behind its
            // pending CREATE.
            if (task.id < 0L) {
                return@runCatching enqueueToggle()
            }

            try {
                vikunjaApi.updateTask(task.id, updatedTask.toVikunjaDto())
                updatedTask
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                enqueueToggle()
            }
        }.onFailure { if (it is CancellationException) throw it }
    }

    suspend fun createTask(
        title: String,
        description: String = "",
        priority: Int = 0,
        dueDate: String? = null,
        isUrgent: Boolean = false,
        projectId: Long = DEFAULT_PROJECT_ID
    ): Result<TodoItem> {
        return runCatching {
            // An invalid due date throws before any id is issued or any row is written, and it
            // ends as a failed Result.
            val normalizedDueDate = resolveValidatedDueDate(dueDate)
            val uniqueTempId = tempIdCounter.incrementAndGet()
            // Each issued id is persisted, so the next process start seeds its counter past it; a
            // failure to save is ignored.
            try { context?.getSharedPreferences("todo_id_generator", Context.MODE_PRIVATE)?.edit()?.putLong("last_issued_temp_id", uniqueTempId)?.apply() } catch (e: Exception) {}
            val tempId = -uniqueTempId
            inFlightTempIds.add(tempId)
            try {
                val localTask = TodoItem(
                    id = tempId,
                    title = title,
                    description = description,
                    done = false,
                    priority = priority,
                    dueDate = normalizedDueDate,
                    isUrgent = isUrgent
                )

                // Without credentials the task stays local with its negative id and no queued
                // action. A later migrateLocalTasksToSyncQueue queues it once credentials exist.
                if (!syncEngine.hasVikunjaCredentials()) {
                    todoDao.insert(localTask.toEntity())
                    triggerWidgetUpdate()

                    if (!localTask.done && !localTask.dueDate.isNullOrBlank()) {
                        alarmScheduler.scheduleReminder(localTask)
                    }
                    return@runCatching localTask
                }

                val createKey = UUID.randomUUID().toString()
                val payload = buildTodoPayload(
                    title = title, description = description, priority = priority,
                    dueDate = normalizedDueDate, isUrgent = isUrgent, projectId = projectId,
                    clientSyncKey = createKey
                )
                val pendingAction = PendingActionEntity(
                    entityType = "TODO", actionType = "CREATE", localEntityId = tempId.toString(), payloadJson = payload
                )
                // The row and its CREATE action go to the DAO in one call. The returned action id
                // is handed to promoteTempTodoToSynced if the direct create succeeds.
                val pendingActionId = todoDao.insertTodoWithPendingAction(localTask.toEntity(), pendingAction)

                triggerWidgetUpdate()
                if (!localTask.done && !localTask.dueDate.isNullOrBlank()) {
                    alarmScheduler.scheduleReminder(localTask)
                }

                // The direct create embeds the same key as the queued action in the description.
                // Example: an empty description becomes "<!--sync:KEY-->", while "milk" becomes
                // "milk\n<!--sync:KEY-->".
                val createPayload = localTask.toVikunjaDto().let {
                    if (it.description.isBlank()) it.copy(description = "<!--sync:$createKey-->")
                    else it.copy(description = "${it.description}\n<!--sync:$createKey-->")
                }

                try {
                    val createdDto = vikunjaApi.createTask(projectId, createPayload)
                    // The caller's urgent flag overrides the server's value, as in updateTask.
                    val serverTask = createdDto.toDomain().copy(isUrgent = isUrgent)

                    try {
                        // The temp row is swapped for the server row under the lock, and the
                        // server id is stamped so a fetch already running does not overwrite it.
                        repoMutationMutex.withLock {
                            markTodoRecentlyMutated(serverTask.id)
                            todoDao.promoteTempTodoToSynced(tempId, serverTask.toEntity(), pendingActionId)
                        }
                        // Alarms and notifications keyed to the temp id are cleared, then
                        // rescheduled under the server id.
                        alarmScheduler.cancelAllForTodo(tempId)
                        dismissNotificationAndRinging(tempId)
                        if (!serverTask.done && !serverTask.dueDate.isNullOrBlank()) {
                            alarmScheduler.scheduleReminder(serverTask)
                        }
                        triggerWidgetUpdate()
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // The server create has already happened, so the server task is still
                        // returned even when local promotion fails.
                        Log.e(TAG, "Local post-processing failed after createTask success for id ${serverTask.id}: ${e.message}", e)
                    }
                    serverTask
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // 服务端创建失败时保留本地任务，由离线同步队列稍后重试
                    context?.let { OfflineSyncWorker.schedule(it) }
                    // The row and its queued CREATE from above stay in place, and the worker is
                    // scheduled to send them later.
                    localTask
                }
            } finally {
                // Runs on every exit path, including failure and cancellation, so the temp id
                // never stays shielded from cleanup.
                inFlightTempIds.remove(tempId)
            }
        }.onFailure { if (it is CancellationException) throw it }
    }

    suspend fun updateTask(task: TodoItem, title: String, description: String = "", priority: Int = 0, dueDate: String? = null, isUrgent: Boolean = false): Result<TodoItem> {
        return runCatching {
            val normalizedDueDate = resolveValidatedDueDate(dueDate)
            // The new description is passed through preserveOrAppendSyncTag together with the
            // previous one, then through syncUrgentMarker with the new flag.
            val descWithMarker = preserveOrAppendSyncTag(description, task.description).let { syncUrgentMarker(it, isUrgent) }
            val localUpdated = task.copy(title = title, description = descWithMarker, priority = priority, dueDate = normalizedDueDate, isUrgent = isUrgent)
            repoMutationMutex.withLock {
                markTodoRecentlyMutated(localUpdated.id)
                todoDao.insert(localUpdated.toEntity())
            }
            triggerWidgetUpdate()

            // A due date on an open task means a reminder; anything else removes existing alarms.
            if (!localUpdated.done && !localUpdated.dueDate.isNullOrBlank()) {
                alarmScheduler.scheduleReminder(localUpdated)
            } else {
                alarmScheduler.cancelAllForTodo(localUpdated.id)
            }

            if (!syncEngine.hasVikunjaCredentials()) return@runCatching localUpdated

            suspend fun enqueueUpdate(): TodoItem {
                // The payload built here omits projectId and clientSyncKey, and a null due date is
                // sent as an empty string.
                val payload = buildTodoPayload(title = title, description = descWithMarker, priority = priority, dueDate = normalizedDueDate, isUrgent = isUrgent)
                syncEngine.enqueueAction("TODO", "UPDATE_DETAIL", task.id.toString(), payload)
                context?.let { OfflineSyncWorker.schedule(it) }
                return localUpdated
            }

            if (task.id < 0L) return@runCatching enqueueUpdate()

            try {
                // On success the server's copy replaces the local row, so the stored values follow
                // the server response.
                val updatedDto = vikunjaApi.updateTask(task.id, localUpdated.toVikunjaDto())
                val serverTask = updatedDto.toDomain().copy(isUrgent = isUrgent)
                repoMutationMutex.withLock {
                    markTodoRecentlyMutated(serverTask.id)
                    todoDao.insert(serverTask.toEntity())
                }
                triggerWidgetUpdate()
                if (!serverTask.done && !serverTask.dueDate.isNullOrBlank()) {
                    alarmScheduler.scheduleReminder(serverTask)
                } else {
                    alarmScheduler.cancelAllForTodo(serverTask.id)
                }
                serverTask
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                enqueueUpdate()
            }
        }.onFailure { if (it is CancellationException) throw it }
    }

    suspend fun deleteTask(task: TodoItem): Result<Unit> {
        return runCatching {
            // Local removal comes first, so the UI updates at once whatever the network does. For
            // a temp id, the queued DELETE lets the sync side deal with the still-pending CREATE.
            // Marked as mutated so a fetch already running does not store its copy of the row again.
            repoMutationMutex.withLock {
                markTodoRecentlyMutated(task.id)
                todoDao.deleteById(task.id)
            }
            triggerWidgetUpdate()

            alarmScheduler.cancelAllForTodo(task.id)
            dismissNotificationAndRinging(task.id)

            suspend fun enqueueDelete() {
                syncEngine.enqueueAction("TODO", "DELETE", task.id.toString())
                context?.let { OfflineSyncWorker.schedule(it) }
            }

            // Without credentials the local delete is final and nothing is queued.
            if (syncEngine.hasVikunjaCredentials()) {
                if (task.id < 0L) enqueueDelete()
                else {
                    // Any failure of the direct delete other than cancellation is turned into a
                    // queued DELETE for the worker.
                    try { vikunjaApi.deleteTask(task.id) } catch (e: CancellationException) { throw e; } catch (e: Exception) { enqueueDelete() }
                }
            }
        }.onFailure { if (it is CancellationException) throw it }
    }

    /**
     * Gives every unmanaged negative row a CREATE action for the default project, with its due
     * date in UTC form when it can be normalised and unchanged otherwise.
     */
    suspend fun migrateLocalTasksToSyncQueue() {
        if (!syncEngine.hasVikunjaCredentials()) return
        val queuedNegativeIds = syncEngine.getAllReferencedTodoIds()
        var migratedCount = 0
        todoDao.getAllTodos().forEach { entity ->
            if (entity.id < 0L && entity.id !in queuedNegativeIds && entity.id !in inFlightTempIds) {
                Log.i(TAG, "Adopting unmanaged local task ${entity.id} (${entity.title}) into sync queue")
                syncEngine.enqueueAction("TODO", "CREATE", entity.id.toString(), buildTodoPayload(entity.title, entity.description, entity.priority, DateTimeUtils.normalizeIsoToUtc(entity.dueDate) ?: entity.dueDate, entity.isUrgent, DEFAULT_PROJECT_ID))
                migratedCount++
            }
        }
        if (migratedCount > 0) context?.let { OfflineSyncWorker.schedule(it) }
    }

    /**
     * Maps the parse result to the stored form: empty input gives null, valid input gives the UTC
     * ISO string, and invalid input throws with the parser's reason.
     */
    private fun resolveValidatedDueDate(dueDate: String?): String? = when (val parsed = DateTimeUtils.parseDeadlineInput(dueDate)) {
        DateTimeUtils.DeadlineParseResult.Empty -> null
        is DateTimeUtils.DeadlineParseResult.Valid -> parsed.utcIso
        is DateTimeUtils.DeadlineParseResult.Invalid -> throw IllegalArgumentException(parsed.reason)
    }

    /**
     * Optional keys are left out when null or blank, so an UPDATE_DETAIL payload has no projectId
     * or clientSyncKey, while a null due date is written as an empty string.
     */
    private fun buildTodoPayload(title: String, description: String, priority: Int, dueDate: String?, isUrgent: Boolean? = null, projectId: Long? = null, clientSyncKey: String? = null): String = JSONObject().apply {
        put("title", title)
        put("description", description)
        put("priority", priority)
        put("dueDate", dueDate ?: "")
        if (isUrgent != null) put("isUrgent", isUrgent)
        if (projectId != null) put("projectId", projectId)
        if (!clientSyncKey.isNullOrBlank()) put("clientSyncKey", clientSyncKey)
    }.toString()

    /**
     * Does nothing without a context, and swallows exceptions so a widget refresh never fails the
     * calling operation.
     */
    private suspend fun triggerWidgetUpdate() { try { context?.let { TodoGlanceWidget().updateAll(it) } } catch (e: Exception) {} }

    /**
     * Stops urgent ringing for the id and cancels its notification; errors are swallowed, so
     * cleanup never fails a delete, toggle or fetch.
     */
    private fun dismissNotificationAndRinging(todoId: Long) {
        try {
            UrgentAlarmPlayer.stopIfActiveFor(todoId)
            context?.let { TodoNotificationHelper.cancelNotification(it, todoId) }
        } catch (e: Exception) {}
    }
}
