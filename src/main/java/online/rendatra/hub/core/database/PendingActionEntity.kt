/*
 * One queued offline action per row: the entity and action type, the local id it targets, and a
 * JSON payload, with created_at setting replay order. Two separate counters track failures,
 * last_error keeps the latest message, and is_dead_letter with its reason takes the row out of
 * replay.
 */
package online.rendatra.hub.core.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "pending_actions")
data class PendingActionEntity(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "action_id")
    val actionId: Long = 0,
    @ColumnInfo(name = "entity_type")
    val entityType: String,
    @ColumnInfo(name = "action_type")
    val actionType: String,
    @ColumnInfo(name = "local_entity_id")
    val localEntityId: String,
    @ColumnInfo(name = "payload_json")
    val payloadJson: String = "",
    @ColumnInfo(name = "created_at")
    val createdAt: Long = System.currentTimeMillis(),
    @ColumnInfo(name = "retry_count")
    val retryCount: Int = 0,
    @ColumnInfo(name = "transient_retry_count")
    val transientRetryCount: Int = 0,
    @ColumnInfo(name = "last_error")
    val lastError: String? = null,
    @ColumnInfo(name = "dead_letter_reason")
    val deadLetterReason: String? = null,
    @ColumnInfo(name = "is_dead_letter")
    val isDeadLetter: Boolean = false,
)
