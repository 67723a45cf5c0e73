package online.rendatra.hub.data.model

import kotlinx.serialization.Serializable

/**
 * 公告配置响应
 */
@Serializable
data class NoticeConfigResponse(
    val version: Int = 1,
    val notices: List<NoticeDto> = emptyList()
)
