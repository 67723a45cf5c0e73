package online.rendatra.hub.data.model

import kotlinx.serialization.Serializable

/**
 * AI 提取的任务信息
 */
@Serializable
data class AiTodoExtractionResult(
    val title: String = "",
    val description: String = "",
    val priority: Int = 0,
    val dueDate: String? = null
)
