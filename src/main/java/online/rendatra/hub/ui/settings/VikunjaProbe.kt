/*
 * Checks Vikunja within perServiceTimeoutMs and passes one ServicePingResult to onVikunja. With a
 * token it requests one task through the authenticated API. Without one it probes the info
 * endpoint, and a reachable server is still reported as a failure with a missing-token message.
 * Timeouts and exceptions map to failure results, while other cancellation propagates.
 */
package online.rendatra.hub.ui.settings

import java.util.concurrent.CancellationException

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

import okhttp3.OkHttpClient

/**
 * 带每服务超时与异常捕获的 Vikunja 连通性探测，结果通过 [onVikunja] 回调。
 *
 * 与 [probeHalo] / [probeMemos] 结构对称，超时与异常均转换为失败结果。
 */
internal suspend fun SettingsViewModel.Companion.probeVikunja(
    perServiceTimeoutMs: Long,
    onVikunja: (ServicePingResult) -> Unit,
    vikunjaToken: String,
    client: OkHttpClient,
    todoBase: String,
) {
    val start = System.currentTimeMillis()
    val result = try {
        withTimeout(perServiceTimeoutMs) {
            if (vikunjaToken.isNotBlank()) {
                // 有 Token 时探测需认证的任务接口
                pingEndpointAsync(client, "$todoBase/api/v1/tasks?page=1&per_page=1", "Bearer $vikunjaToken", "Token")
            } else {
                // 无 Token 时探测 /info；可达时改为提示未配置 Token
                val r = pingEndpointAsync(client, "$todoBase/api/v1/info", null, "Token")
                // isSuccess is compared with true, so a null or false result from the info ping is
                // passed through unchanged.
                if (r.isSuccess == true) ServicePingResult(false, false, "未配置 Token (离线单机模式，多端无法同步)") else r
            }
        }
    } catch (_: TimeoutCancellationException) {
        // start is read before the timeout begins, so with a perServiceTimeoutMs of 3000 the
        // reported elapsed time is about 3000ms.
        val elapsed = System.currentTimeMillis() - start
        ServicePingResult(false, false, "探测超时 (${elapsed}ms)")
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        val elapsed = System.currentTimeMillis() - start
        ServicePingResult(
            false, false,
            "连接失败 (${e.localizedMessage ?: "异常"}, ${elapsed}ms)"
        )
    }
    onVikunja(result)
}
