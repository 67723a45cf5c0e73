@file:JvmName("VikunjaTaskDtoKt")

package online.rendatra.hub.data.model

import online.rendatra.hub.core.util.DateTimeUtils

/**
 * Urgency is read back from the description marker, and the due date is normalized to UTC.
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

/**
 * Urgency has no field in the DTO, so it is written into the description via syncUrgentMarker;
 * created passes through unchanged.
 */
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
