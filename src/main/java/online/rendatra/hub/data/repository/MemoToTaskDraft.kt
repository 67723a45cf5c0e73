package online.rendatra.hub.data.repository

/**
 * 便签转为待办任务时的草案数据，在客户端侧进行初步解析与格式处理
 */
data class MemoToTaskDraft(
    val title: String,
    val description: String,
    val priority: Int = 0,
    val dueDate: String? = null,
    val tags: List<String> = emptyList(),
    val originMemoId: String,
    val isAiAnalyzed: Boolean = false,
    val aiReasoningOrSummary: String? = null,
    val aiErrorMessage: String? = null
)
