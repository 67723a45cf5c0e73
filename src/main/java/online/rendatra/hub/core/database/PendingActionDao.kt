package online.rendatra.hub.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PendingActionDao {
    /**
     * Actions replay oldest first by created_at, not by actionId. Dead letters are left out: they
     * run again only after a retry revives them.
     */
    @Query("SELECT * FROM pending_actions WHERE is_dead_letter = 0 ORDER BY created_at ASC")
    suspend fun getAllPendingActions(): List<PendingActionEntity>

    /**
     * Unlike getAllPendingActions, this flow also emits dead letters.
     */
    @Query("SELECT * FROM pending_actions ORDER BY created_at ASC")
    fun getAllPendingActionsFlow(): Flow<List<PendingActionEntity>>

    /**
     * There is no dead-letter filter, so dead rows of this type are returned too.
     */
    @Query("SELECT * FROM pending_actions WHERE entity_type = :entityType ORDER BY created_at ASC")
    suspend fun getPendingActionsByEntityType(entityType: String): List<PendingActionEntity>

    @Query("SELECT * FROM pending_actions WHERE is_dead_letter = 1 ORDER BY created_at ASC")
    suspend fun getAllDeadLetterActions(): List<PendingActionEntity>

    @Query("SELECT * FROM pending_actions WHERE is_dead_letter = 1 ORDER BY created_at ASC")
    fun getDeadLetterActionsFlow(): Flow<List<PendingActionEntity>>

    /**
     * Counts only live rows; with the dead-letter count below, the two add up to every row in the
     * table.
     */
    @Query("SELECT COUNT(*) FROM pending_actions WHERE is_dead_letter = 0")
    fun getPendingCountFlow(): Flow<Int>

    @Query("SELECT COUNT(*) FROM pending_actions WHERE is_dead_letter = 1")
    fun getDeadLetterCountFlow(): Flow<Int>

    @Query(
        """
        SELECT DISTINCT local_entity_id FROM pending_actions 
        WHERE entity_type = 'TODO'
        """,
    )
    suspend fun getAllReferencedTodoIds(): List<String>

    /**
     * Only memo deletes, whether live or dead.
     */
    @Query(
        """
        SELECT DISTINCT local_entity_id FROM pending_actions 
        WHERE entity_type = 'MEMO' AND action_type = 'DELETE'
        """,
    )
    suspend fun getReferencedDeleteMemoIds(): List<String>

    @Query(
        """
        SELECT DISTINCT local_entity_id FROM pending_actions 
        WHERE entity_type = 'TODO' AND is_dead_letter = 1
        """,
    )
    suspend fun getDeadLetterTodoIds(): List<String>

    @Query(
        """
        UPDATE pending_actions SET local_entity_id = :newId 
        WHERE entity_type = 'TODO' AND local_entity_id = :oldId
        """,
    )
    suspend fun remapTodoEntityId(
        oldId: String,
        newId: String,
    )

    /**
     * Sets the transient count to the value given rather than adding to it, and leaves retry_count
     * unchanged.
     */
    @Query(
        "UPDATE pending_actions SET transient_retry_count = :transientRetryCount, last_error = :error WHERE action_id = :actionId",
    )
    suspend fun updateTransientRetry(
        actionId: Long,
        transientRetryCount: Int,
        error: String?,
    )

    @Query("UPDATE pending_actions SET payload_json = :payloadJson WHERE action_id = :actionId")
    suspend fun updatePayloadJson(
        actionId: Long,
        payloadJson: String,
    )

    /**
     * With actionId 0 the key is generated and the new row id is returned; an existing actionId
     * replaces that row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAction(action: PendingActionEntity): Long

    @Query("DELETE FROM pending_actions WHERE action_id = :actionId")
    suspend fun deleteActionById(actionId: Long)

    /**
     * The increment happens in SQL, so the caller need not read the row first; an unknown actionId
     * changes nothing.
     */
    @Query("UPDATE pending_actions SET retry_count = retry_count + 1, last_error = :error WHERE action_id = :actionId")
    suspend fun updateRetry(
        actionId: Long,
        error: String?,
    )

    @Query("UPDATE pending_actions SET last_error = :error WHERE action_id = :actionId")
    suspend fun updateLastError(
        actionId: Long,
        error: String?,
    )

    /**
     * Retry counters stay as they were; only the two retry queries below reset them.
     */
    @Query(
        "UPDATE pending_actions SET is_dead_letter = 1, dead_letter_reason = :reason, last_error = :error WHERE action_id = :actionId",
    )
    suspend fun markDeadLetter(
        actionId: Long,
        error: String?,
        reason: String?,
    )

    /**
     * Setting created_at to the given time puts revived rows at the end of replay order;
     * last_error is kept.
     */
    @Query("UPDATE pending_actions SET is_dead_letter = 0, retry_count = 0, transient_retry_count = 0, dead_letter_reason = NULL, created_at = :resetCreatedAt WHERE is_dead_letter = 1")
    suspend fun retryAllDeadLetters(resetCreatedAt: Long)

    /**
     * Does the same reset for one row without checking is_dead_letter, so a live row also gets its
     * counters and created_at reset.
     */
    @Query("UPDATE pending_actions SET is_dead_letter = 0, retry_count = 0, transient_retry_count = 0, dead_letter_reason = NULL, created_at = :resetCreatedAt WHERE action_id = :actionId")
    suspend fun retryDeadLetter(
        actionId: Long,
        resetCreatedAt: Long,
    )

    @Query("DELETE FROM pending_actions WHERE is_dead_letter = 1")
    suspend fun clearAllDeadLetters()
}
