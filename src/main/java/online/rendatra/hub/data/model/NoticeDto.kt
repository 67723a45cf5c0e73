package online.rendatra.hub.data.model

import kotlinx.serialization.Serializable

/** 公告数据模型 */
@Serializable
data class NoticeDto(
    val id: String = "",
    val priority: Int = 0,
    val type: String = "DIALOG",
    val title: String = "",
    val content: String = "",
    val imageUrl: String? = null,
    val frequency: String = "ONCE",
    val filter: NoticeFilterDto? = null,
    val actions: List<NoticeActionDto> = emptyList()
)
