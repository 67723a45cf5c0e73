/*
 * Maps memos between the network DTO and the Room row. Tags are joined with commas and split back
 * on read, and attachments are stored as a JSON list, with an empty string meaning none.
 */
package online.rendatra.hub.core.database

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import online.rendatra.hub.data.model.MemoAttachmentDto
import online.rendatra.hub.data.model.MemoDto

/**
 * ignoreUnknownKeys lets stored attachment JSON that carries extra fields still decode into
 * MemoAttachmentDto.
 */
private val jsonHelper =
    Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

fun MemoDto.toEntity(): MemoEntity =
    MemoEntity(
        name = name,
        content = content,
        visibility = visibility,
        pinned = pinned,
        createTime = createTime,
        updateTime = updateTime,
        tagsString = tags.joinToString(","),
        attachmentsJson = if (attachments.isNotEmpty()) jsonHelper.encodeToString(attachments) else "",
        creator = creator,
        creatorName = creatorName,
    )

/**
 * A blank tagsString reads back as no tags, so a memo stored with an empty tag list comes back
 * with an empty list, not [""].
 */
fun MemoEntity.toDto(): MemoDto =
    MemoDto(
        name = name,
        creator = creator,
        creatorName = creatorName,
        content = content,
        visibility = visibility,
        tags = if (tagsString.isBlank()) emptyList() else tagsString.split(","),
        pinned = pinned,
        createTime = createTime,
        updateTime = updateTime,
        attachments =
            try {
                if (attachmentsJson.isNotBlank()) {
                    jsonHelper.decodeFromString<List<MemoAttachmentDto>>(attachmentsJson)
                } else {
                    emptyList()
                }
            } catch (_: Exception) {
                // Any decode failure gives an empty attachment list, so one bad row does not fail
                // the whole mapping.
                emptyList()
            },
    )
