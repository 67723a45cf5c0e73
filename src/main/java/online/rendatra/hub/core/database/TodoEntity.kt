package online.rendatra.hub.core.database

import androidx.room.Entity
import androidx.room.PrimaryKey
import online.rendatra.hub.core.util.DateTimeUtils
import online.rendatra.hub.data.model.TodoItem
import online.rendatra.hub.data.model.stripSyncTag

@Entity(tableName = "todo_items")
data class TodoEntity(
    @PrimaryKey
    val id: Long,
    val title: String,
    val description: String,
    val done: Boolean,
    val priority: Int,
    val dueDate: String?, // ISO 时间
    val hexColor: String,
    val created: String?,
    val isUrgent: Boolean = false
)

fun TodoEntity.toDomain(): TodoItem = TodoItem(
    id = id,
    title = title,
    description = description,
    done = done,
    priority = priority,
    dueDate = dueDate,
    hexColor = hexColor,
    created = created,
    isUrgent = isUrgent
)

/**
 * Computed on every access.
 */
val TodoEntity.displayDescription: String
    get() = stripSyncTag(description)

fun TodoItem.toEntity(): TodoEntity = TodoEntity(
    id = id,
    title = title,
    description = description,
    done = done,
    priority = priority,
    dueDate = dueDate?.let { DateTimeUtils.normalizeIsoToUtc(it) ?: it },
    hexColor = hexColor,
    created = created,
    isUrgent = isUrgent
)
