package online.rendatra.hub.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import online.rendatra.hub.core.util.DateTimeUtils

/**
 * Defaults let the payload omit every field except title, and SerialName maps the snake_case keys.
 */
@Serializable
data class VikunjaTaskDto(
    val id: Long = 0,
    val title: String,
    val description: String = "",
    val done: Boolean = false,
    val priority: Int = 0,
    @SerialName("due_date")
    val dueDate: String? = null,
    @SerialName("hex_color")
    val hexColor: String = "",
    val created: String? = null,
)

/**
 * isUrgent is read from the description text, since the payload has no urgency field.
 */
fun VikunjaTaskDto.toDomain(): TodoItem =
    TodoItem(
        id = id,
        title = title,
        description = description,
        done = done,
        priority = priority,
        dueDate = DateTimeUtils.normalizeIsoToUtc(dueDate),
        hexColor = hexColor,
        created = created,
        isUrgent = hasUrgentMarker(description),
    )

fun TodoItem.toVikunjaDto(): VikunjaTaskDto =
    VikunjaTaskDto(
        id = id,
        title = title,
        description = syncUrgentMarker(description, isUrgent),
        done = done,
        priority = priority,
        dueDate = DateTimeUtils.buildLocalDeadlineIso(dueDate),
        hexColor = hexColor,
        created = created,
    )
