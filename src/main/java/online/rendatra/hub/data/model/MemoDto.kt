/*
 * One memo as the Memos v1 API sends it. Every field has a default so that partial replies decode.
 * The memo's resource name ("memos/123") is its id everywhere in the app.
 */
package online.rendatra.hub.data.model

import kotlinx.serialization.Serializable

@Serializable
data class MemoDto(
    val name: String = "",
    val creator: String? = null,
    val creatorName: String? = null,
    val content: String = "",
    val visibility: String = "PRIVATE",
    val tags: List<String> = emptyList(),
    val pinned: Boolean = false,
    val createTime: String? = null,
    val updateTime: String? = null,
    val attachments: List<MemoAttachmentDto> = emptyList(),
) {
    val id: String get() = name

    /** The content as the user wrote it, without the app's sync tag. */
    val displayContent: String get() = stripSyncTag(content)
}
