/*
 * Holds one memo attachment's metadata for kotlinx serialization.
 */
package online.rendatra.hub.data.model

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so input missing any key still decodes; size stays text.
 */
@Serializable
data class MemoAttachmentDto(
    val name: String? = null,
    val filename: String? = null,
    val type: String? = null,
    val size: String? = null,
    val externalLink: String? = null,
    val createTime: String? = null,
)
