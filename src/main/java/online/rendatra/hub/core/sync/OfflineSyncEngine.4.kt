package online.rendatra.hub.core.sync

import java.util.concurrent.ConcurrentHashMap
import javax.inject.Singleton
import kotlin.jvm.internal.Ref
import online.rendatra.hub.core.database.PendingActionDao
import online.rendatra.hub.core.database.PendingActionEntity

@Singleton
class OfflineSyncEngine(
    private val pendingActionDao: PendingActionDao,
    private val transientRetryCounts: ConcurrentHashMap<Long, Int>,
) {
    // Moves an action that can no longer be synced to the dead-letter state,
    // drops its retry counter and releases whatever local state it still holds.
    private suspend fun moveToDeadLetter(
        entity: PendingActionEntity,
        error: String,
        localIds: MutableSet<String>,
        processed: Ref.IntRef,
    ) {
        transientRetryCounts.remove(entity.actionId)
        // The new error is merged with lastError into the stored history and also saved as the
        // current error.
        pendingActionDao.markDeadLetter(
            actionId = entity.actionId,
            errorHistory = OfflineSyncEngine.mergeErrorHistory(entity.lastError, error),
            error = error,
        )
        if (entity.entityType == "TODO" && entity.actionType == "CREATE") {
            localIds.remove(entity.localEntityId)
            processed.element += 1
            return
        }
        if (entity.entityType != "MEMO") {
            processed.element += 1
            return
        }
        // Keep files still referenced by other pending memo actions.
        val protectedPaths = collectActiveMemoFilePaths(excludingActionIds = setOf(entity.actionId))
        // Excluding this action's own id means only paths shared with other pending memo actions
        // are spared from cleanup.
        cleanupMemoTempFiles(entity, protectedPaths)
        processed.element += 1
    }
}
