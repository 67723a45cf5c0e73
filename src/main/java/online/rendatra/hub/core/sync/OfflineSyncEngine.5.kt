package online.rendatra.hub.core.sync

import android.util.Log
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import online.rendatra.hub.core.database.PendingActionDao
import online.rendatra.hub.core.database.PendingActionEntity
import online.rendatra.hub.core.database.TodoDao
import online.rendatra.hub.core.database.TodoEntity
import online.rendatra.hub.core.database.toDomain
import online.rendatra.hub.core.database.toEntity
import online.rendatra.hub.core.datastore.TokenManager
import online.rendatra.hub.core.notification.TodoAlarmScheduler
import online.rendatra.hub.core.util.DateTimeUtils
import online.rendatra.hub.data.api.VikunjaApiService
import online.rendatra.hub.data.model.TodoItem
import online.rendatra.hub.data.model.VikunjaTaskDto
import online.rendatra.hub.data.model.preserveOrAppendSyncTag
import online.rendatra.hub.data.model.syncUrgentMarker
import online.rendatra.hub.data.model.toDomain
import online.rendatra.hub.data.model.toVikunjaDto
import org.json.JSONObject
import retrofit2.HttpException

/**
 * One shared instance, with no mutable state of its own: per-run state arrives through parameters
 * and everything else lives in the DAOs.
 */
@Singleton
class OfflineSyncEngine @Inject constructor(
    private val pendingActionDao: PendingActionDao,
    private val todoDao: TodoDao,
    private val vikunjaApi: VikunjaApiService,
    private val tokenManager: TokenManager,
    private val todoAlarmScheduler: TodoAlarmScheduler
) {
    private companion object {
        private const val TAG = "OfflineSyncEngine"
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
                        vikunjaApi.getAllTasks(search = sentinel).firstOrNull { task ->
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
                        newDescription = updatedDescription,
                        existingDescription = baseTask.description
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
}
