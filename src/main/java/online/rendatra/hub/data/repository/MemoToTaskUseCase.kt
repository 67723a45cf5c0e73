package online.rendatra.hub.data.repository

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton
import online.rendatra.hub.core.util.DateTimeUtils
import online.rendatra.hub.data.model.MemoDto
import online.rendatra.hub.data.model.TodoItem

/**
 * 便签转任务完整流程封装。
 *
 * 说明：
 * 1) 本类负责生成可编辑的任务草案（MemoToTaskDraft）；
 * 2) 草案确认后再通过 execute 提交为待办。
 */
@Singleton
class MemoToTaskUseCase @Inject constructor(
    private val todoRepository: TodoRepository,
    private val deepSeekAiRepository: DeepSeekAiRepository
) {
    /**
     * 基于便签内容生成草案：
     * - 标题默认拆取首行并清洗 markdown 前缀；
     * - 描述保留全文，并追加来源信息便于追溯；
     * - 标签优先复用便签已有 tags，再补充正文 #标签；
     * - 截止时间保持为空。
     */
    fun parseDraft(memo: MemoDto): MemoToTaskDraft {
        val content = memo.displayContent
        // Trimming first means leading blank lines are skipped; an entirely blank memo gets the
        // id-based title.
        val firstLine = content.trim().lines().firstOrNull { it.isNotBlank() } ?: "便签待办 #${memo.id}"
        // The pattern strips any leading run of #, *, -, brackets and spaces, so "- [ ] Buy milk"
        // becomes "Buy milk"; titles over 40 characters keep 40 plus "...", and a line made only
        // of markers falls back to the id-based title.
        val cleanedTitle = firstLine
            .replace(Regex("^[#*\\-\\s\\[\\]]+"), "")
            .trim()
            .let { if (it.length > 40) "${it.take(40)}..." else it }
            .ifBlank { "便签待办 #${memo.id}" }

        // 文本内 # 标签补充到草案，减少用户二次录入。
        val inlineTags = Regex("#([\\p{L}\\p{N}_]+)")
            .findAll(content)
            .map { it.groupValues[1] }
            .toList()

        // The memo's own tags come first and distinct keeps first occurrences, so tags ["work"]
        // with body "#work #home" give ["work", "home"].
        val mergedTags = (memo.tags + inlineTags)
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()

        // Uses the device locale and the moment of the call, so each parse stamps a new time.
        val sourceTime = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date())
        val descriptionWithSource = buildString {
            append(content)
            append("\n\n---\n")
            append("> 来源便签: #${memo.id}\n")
            append("> 转化时间: $sourceTime")
        }

        return MemoToTaskDraft(
            title = cleanedTitle,
            description = descriptionWithSource,
            tags = mergedTags,
            originMemoId = memo.id
        )
    }

    /**
     * 使用 DeepSeek AI 对便签内容做智能语议分析提取。
     */
    suspend fun parseDraftWithAi(memo: MemoDto): MemoToTaskDraft {
        // 第一步：先获取本地解析的基础草案作为保底。
        val baseDraft = parseDraft(memo)
        val content = memo.displayContent

        // Failures arrive inside the Result rather than as thrown exceptions and are handled by
        // the early return below.
        val aiResult = deepSeekAiRepository.analyzeMemoToTodo(content)
        aiResult.exceptionOrNull()?.let { error ->
            Log.e("MemoToTask", "AI analysis failed: ${error.message}", error)
            // 降级处理：AI 调用失败时返回基础草案，并附带错误信息。
            return baseDraft.copy(
                isAiAnalyzed = false,
                aiErrorMessage = error.localizedMessage ?: "AI服务异常"
            )
        }

        // Cannot throw here, because the failure case has already returned.
        val aiRes = aiResult.getOrThrow()
        val actualTitle = aiRes.title.trim().ifBlank { baseDraft.title }

        // 第二步：用原文加上 AI 分析说明重新组成描述。
        val sourceTime = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date())
        val descriptionSummaryBlock = buildString {
            append("\n\n---\n")
            append("> 由 AI 助手分析提炼\n")
            if (aiRes.description.isNotBlank()) {
                append("> 核心要点: ${aiRes.description.trim()}\n")
            }
            append("> 来源便签: #${memo.id}\n")
            append("> 转化时间: $sourceTime")
        }
        
        // Built from the raw content, not the base description, so the local source block is not
        // repeated.
        val actualDescription = content + descriptionSummaryBlock

        // Out-of-range values are clamped, e.g. 5 becomes 3 and -1 becomes 0.
        val finalPriority = aiRes.priority.coerceIn(0, 3)
        // Blank text or the literal "null" in any letter case becomes no due date; other text is
        // checked only later in execute.
        val finalDueDate = aiRes.dueDate?.trim()?.takeIf { it.isNotBlank() }?.let { 
            // 对应模型生成 "null" 防范。
            if (it.lowercase() == "null") null else it
        }
        val analysisReasoning = aiRes.description.takeIf { it.isNotBlank() }

        return baseDraft.copy(
            title = actualTitle,
            description = actualDescription,
            priority = finalPriority,
            dueDate = finalDueDate,
            isAiAnalyzed = true,
            aiReasoningOrSummary = analysisReasoning
        )
    }

    /**
     * 使用用户确认后的草案提交到 todos。
     */
    suspend fun execute(draft: MemoToTaskDraft): Result<TodoItem> {
        val due = draft.dueDate?.trim()?.takeIf { it.isNotBlank() }
        // The return inside let leaves execute with a failure when the text cannot be converted; a
        // missing due date simply stays null.
        val localDeadline = due?.let { DateTimeUtils.buildLocalDeadlineIso(it) ?: return Result.failure(
            IllegalArgumentException("无法识别的截止时间格式: $due")
        ) }

        // Strip a leading "#" so that "#work" and "work" merge into one tag. Tags whose "#name"
        // already occurs as a whole tag in the description are dropped, because inline tags were
        // collected from that same text and would otherwise appear twice; "#workshop" or "#12"
        // of "#123" does not count for "work" or "12".
        val normalizedTags = draft.tags
            .map { it.trim().removePrefix("#") }
            .filter { it.isNotBlank() && !Regex("#${Regex.escape(it)}(?![\\p{L}\\p{N}_])").containsMatchIn(draft.description) }
            .distinct()

        // Example: a description containing "#work" with tags ["#work", "home"] leaves ["home"],
        // appended as "> 标签: #home".
        val finalDescription = if (normalizedTags.isEmpty()) {
            draft.description
        } else {
            val tagLine = normalizedTags.joinToString(" ") { "#$it" }
            val tagBlock = "> 标签: $tagLine"

            // 将标签追加到描述末尾，便于在待办详情内直接看到归档标签。
            if (draft.description.isBlank()) tagBlock else "${draft.description}\n$tagBlock"
        }

        // The converted local deadline is sent, not the draft's raw due-date text.
        return todoRepository.createTask(
            title = draft.title,
            description = finalDescription,
            priority = draft.priority,
            dueDate = localDeadline
        )
    }
}
