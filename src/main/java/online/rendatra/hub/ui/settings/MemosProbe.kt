/*
 * Checks Memos reachability within perServiceTimeoutMs and hands one ServicePingResult to onMemos.
 * A non-null precheck result is used as is; otherwise a token selects the authenticated memo list
 * and a blank token selects the site root. Timeouts and exceptions become failure results, while
 * other cancellation propagates without a callback.
 */
package online.rendatra.hub.ui.settings

import java.util.concurrent.CancellationException

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

import okhttp3.OkHttpClient

/**
 * 带每服务超时与异常捕获的 Memos 连通性探测，结果通过 [onMemos] 回调。
 *
 * 与 [probeHalo] / [probeVikunja] 结构对称，超时与异常均转换为失败结果。
 */
internal suspend fun SettingsViewModel.Companion.probeMemos(
    perServiceTimeoutMs: Long,
    onMemos: (ServicePingResult) -> Unit,
    memosBase: String,
    memosToken: String,
    client: OkHttpClient,
) {
    val start = System.currentTimeMillis()
    val result = try {
        withTimeout(perServiceTimeoutMs) {
            // 预检结果非空时直接作为探测结果
            resolveMemosPingPrecheck(memosBase) ?: if (memosToken.isNotBlank()) {
                // Fetches a single memo (pageSize=1) and sends the token as a Bearer header.
                pingEndpointAsync(client, "$memosBase/api/v1/memos?pageSize=1", "Bearer $memosToken", "Token")
            } else {
                // 无 Token：仅探测站点根路径的可达性
                pingEndpointAsync(client, "$memosBase/", null, "Token")
            }
        }
    } catch (_: TimeoutCancellationException) {
        val elapsed = System.currentTimeMillis() - start
        ServicePingResult(false, false, "探测超时 (${elapsed}ms)")
    } catch (e: CancellationException) {
        // Rethrown so that cancelling the caller is not reported as a connection failure.
        throw e
    } catch (e: Exception) {
        val elapsed = System.currentTimeMillis() - start
        ServicePingResult(
            false, false,
            "连接失败 (${e.localizedMessage ?: "异常"}, ${elapsed}ms)"
        )
    }
    onMemos(result)
}
