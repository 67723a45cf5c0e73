/*
 * Decodes a list of memos with an optional nextPageToken; missing keys give an empty list and
 * null.
 */
package online.rendatra.hub.data.model

import kotlinx.serialization.Serializable

@Serializable
data class MemosResponse(
    val memos: List<MemoDto> = emptyList(),
    val nextPageToken: String? = null
)
