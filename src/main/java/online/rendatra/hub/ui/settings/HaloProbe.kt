/*
 * Runs the Halo connectivity check under a per-service time limit and reports one
 * ServicePingResult through onHalo. A timeout or any thrown Exception becomes a failure result
 * that carries the elapsed milliseconds, while other cancellation is rethrown and onHalo is not
 * called.
 */
package online.rendatra.hub.ui.settings

import java.util.concurrent.CancellationException

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

import okhttp3.OkHttpClient

/**
 * 带每服务超时与异常捕获的 Halo 连通性探测，结果通过 [onHalo] 回调。
 *
 * 与 [probeMemos] / [probeVikunja] 结构对称，超时与异常均转换为失败结果。
 */
internal suspend fun SettingsViewModel.Companion.probeHalo(
    perServiceTimeoutMs: Long,
    onHalo: (ServicePingResult) -> Unit,
    haloPat: String,
    client: OkHttpClient,
    blogBase: String,
) {
    val start = System.currentTimeMillis()
    val result = try {
        withTimeout(perServiceTimeoutMs) {
            haloPingProbe(haloPat, client, blogBase)
        }
    } catch (_: TimeoutCancellationException) {
        val elapsed = System.currentTimeMillis() - start
        ServicePingResult(false, false, "探测超时 (${elapsed}ms)")
    } catch (e: CancellationException) {
        // This branch must follow the timeout branch, since TimeoutCancellationException is itself
        // a CancellationException; rethrowing keeps outer cancellation from being swallowed by the
        // Exception branch below.
        throw e
    } catch (e: Exception) {
        val elapsed = System.currentTimeMillis() - start
        ServicePingResult(
            false, false,
            "连接失败 (${e.localizedMessage ?: "异常"}, ${elapsed}ms)"
        )
    }
    onHalo(result)
}
