/*
 * Runs the AI ping within perServiceTimeoutMs and passes a result to onAi, turning a timeout or
 * any other exception into a failed result that shows the elapsed milliseconds.
 */
package online.rendatra.hub.ui.settings

import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient

internal suspend fun probeAi(perServiceTimeoutMs: Long, onAi: (ServicePingResult) -> Unit, aiBase: String, aiKey: String, client: OkHttpClient) {
    val tStart = System.currentTimeMillis()
    val aiResult: ServicePingResult = try {
        withTimeout(perServiceTimeoutMs) {
            aiPingProbe(aiBase, aiKey, client)
        }
    } catch (_: TimeoutCancellationException) {
        ServicePingResult(false, false, "探测超时 (${System.currentTimeMillis() - tStart}ms)")
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        ServicePingResult(false, false, "连接失败 (${e.localizedMessage ?: "异常"}, ${System.currentTimeMillis() - tStart}ms)")
    }
    onAi(aiResult)
}
