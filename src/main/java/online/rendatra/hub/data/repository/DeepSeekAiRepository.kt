/*
 * Turns a free-text memo into a structured to-do by sending a dated system prompt plus the memo to
 * a chat-completion service and decoding the JSON reply into AiTodoExtractionResult.
 * analyzeMemoToTodo reads the base URL, key and model from TokenManager's cached values, builds
 * the request, calls DeepSeekApiService, then cleans the first choice's text with
 * extractJsonPayload before decoding it with the injected Json. Every failure except cancellation
 * comes back as Result.failure instead of being thrown.
 */
package online.rendatra.hub.data.repository

import android.util.Log
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.json.Json
import online.rendatra.hub.core.common.AppConfig
import online.rendatra.hub.core.datastore.TokenManager
import online.rendatra.hub.data.api.DeepSeekApiService
import online.rendatra.hub.data.model.AiTodoExtractionResult
import online.rendatra.hub.data.model.DeepSeekChatMessage
import online.rendatra.hub.data.model.DeepSeekChatRequest
import online.rendatra.hub.data.model.DeepSeekResponseFormat

@Singleton
class DeepSeekAiRepository @Inject constructor(
    private val apiService: DeepSeekApiService,
    private val tokenManager: TokenManager,
    private val json: Json,
) {
    suspend fun analyzeMemoToTodo(content: String): Result<AiTodoExtractionResult> {
        // A blank cached URL falls back to a fixed default, so the server-managed check always has
        // a URL; here baseUrl only feeds that check and the log line, not the call.
        val baseUrl = tokenManager.getCachedAiBaseUrl().ifBlank { "https://ai-relay.example/v1/" }
        val apiKey = tokenManager.getCachedDeepSeekApiKey().trim()
        val isManagedByServer = AppConfig.isServerManagedEndpoint(baseUrl)

        // 【核心逻辑】如果既不是中转站自动代管，也没填写用户私钥，则中止
        if (apiKey.isBlank() && !isManagedByServer) {
            // Returned before the try, so no request is made and the caller gets this user-facing
            // message.
            return Result.failure(IllegalStateException("请先前往「设置」配置您的 AI 访问密钥开启智能分析"))
        }

        return try {
            val configuredModel = tokenManager.getCachedDeepSeekModel()
            // A blank configured model falls back to a built-in default name.
            val model = configuredModel.ifBlank { "group/never-stuck" }

            val today = LocalDate.now()
            val dateStr = today.toString()
            val dayOfWeek = today.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.CHINESE)
            // Yields the ISO date followed by the Chinese weekday name in parentheses; the prompt
            // uses it as the base for resolving relative dates such as tomorrow or next Friday.
            val dateLabel = "$dateStr ($dayOfWeek)"

            // 定制化 System Prompt
            val systemPrompt = """
                你是一个专门为 NimbusDesk 个人数字空间服务的高级任务分析助手。
                你的职责是将用户的便签/备忘随手记分析提炼为高质量的行动待办任务 (Vikunja Todo)。
                当前参考基准日期为：${dateLabel}。

                请严格以 JSON 格式输出，不要包含任何额外的非 JSON 说明文本：
                {
                  "title": "精炼且具体的行动任务标题（动宾短语为主，5~25字，如'提交电工材料第四次作业'、'购买周日返程高铁票'）",
                  "description": "便签中提取出的关键细节、行动要点、补充说明（去除冗余客套寒暄，条理清晰）",
                  "priority": 优先级数字 (0: 普通, 1: 低优, 2: 中优, 3: 紧急/高优),
                  "dueDate": "截止日期，格式为 YYYY-MM-DD。若便签无明确或相对时间提示，则必须输出 null"
                }

                【分析规则】：
                1. 任务标题必须直接、具有行动力，严禁出现'待办:'、'任务:'等冗余前缀。
                2. 相对日期推导：结合基准日期 ${dateLabel}，精确推导'今天'、'明天'、'后天'、'周三'、'下周五'、'月底'等。如推导得出具体日期，填入 dueDate；若没有涉及任何时间，填 null。
                3. 优先级判定：
                   - 3 (紧急/高优)：含有'紧急'、'尽快'、'马上'、'截止日'、'今天必须'、重大考试缴费。
                   - 2 (中优)：有明确近期截止期限、工作学业任务、约定会议。
                   - 1 (低优)：休闲娱乐、'有空看看'、阅读清单、长期想法。
                   - 0 (普通)：日常一般事务。
            """.trimIndent()

            // The trimmed memo sits between escaped triple quotes so the model can tell it apart
            // from the instructions.
            val userPrompt = """
                请分析以下便签内容，提取待办任务：
                \"\"\"
                ${content.trim()}
                \"\"\"
            """.trimIndent()

            // The json_object response format and a low temperature of 0.1 push the model toward
            // stable, parseable JSON.
            val request = DeepSeekChatRequest(
                model = model,
                messages = listOf(
                    DeepSeekChatMessage(role = "system", content = systemPrompt),
                    DeepSeekChatMessage(role = "user", content = userPrompt),
                ),
                responseFormat = DeepSeekResponseFormat("json_object"),
                temperature = 0.1,
            )

            // 兼容自动加 Bearer 前缀逻辑
            val authHeader = when {
                apiKey.isNotBlank() -> {
                    // A key that already starts with "Bearer " is sent unchanged; otherwise the
                    // prefix is added, so "abc" becomes "Bearer abc".
                    if (apiKey.startsWith("Bearer ")) apiKey else "Bearer $apiKey"
                }
                // 代管模式不注入密钥
                else -> null
            }

            Log.d("DeepSeekAi", "Calling AI at $baseUrl with model $model")
            val response = apiService.createChatCompletion(
                authHeader = authHeader,
                request = request,
            )
            // Only the first choice is read; no choices or null content throws through error,
            // which the catch below turns into a failure.
            val rawText = response.choices.firstOrNull()?.message?.content
                ?: error("AI 服务返回内容为空")

            Log.d("DeepSeekAi", "AI raw response: $rawText")
            val jsonPayload = extractJsonPayload(rawText)

            Result.success(json.decodeFromString<AiTodoExtractionResult>(jsonPayload))
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation still propagates rather than being wrapped as a
            // failed Result.
            throw e
        } catch (e: Throwable) {
            // Network, HTTP and decoding errors all end up here as failures.
            Result.failure(e)
        }
    }

    companion object {
        /**
         * Takes everything from the first '{' through the last '}', so "Sure: {\"a\":1} done"
         * gives {"a":1}; without such an ordered pair it only strips a leading ```json, ```JSON or
         * ``` fence and a trailing ```.
         */
        fun extractJsonPayload(rawText: String): String {
            val trimmed = rawText.trim()
            val firstBrace = trimmed.indexOf('{')
            val lastBrace = trimmed.lastIndexOf('}')
            return if (firstBrace != -1 && lastBrace != -1 && lastBrace > firstBrace) {
                trimmed.substring(firstBrace, lastBrace + 1)
            } else {
                trimmed
                    .removePrefix("```json")
                    .removePrefix("```JSON")
                    .removePrefix("```")
                    .removeSuffix("```")
                    .trim()
            }
        }
    }
}
