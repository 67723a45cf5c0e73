/*
 * Turns an OkHttp callback into one result for a waiting coroutine, mapping failures and status
 * codes to ServicePingResult values that carry the time elapsed since start.
 */
package online.rendatra.hub.ui.settings

internal class PingCallback(
    private val cont: kotlinx.coroutines.CancellableContinuation<ServicePingResult>,
    private val start: Long,
    private val authHeader: String?,
    private val url: String,
    private val tokenName: String
) : okhttp3.Callback {
    override fun onFailure(call: okhttp3.Call, e: java.io.IOException) {
        // Skips resuming once the coroutine has completed or been cancelled, so late callbacks are
        // ignored.
        if (!cont.isActive) return
        val elapsed = System.currentTimeMillis() - start
        cont.resumeWith(Result.success(ServicePingResult(false, false, "连接失败 (${e.localizedMessage ?: "超时"}, ${elapsed}ms)")))
    }
    override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
        // use closes the response on every path, including the early return below.
        response.use {
            if (!cont.isActive) return
            val elapsed = System.currentTimeMillis() - start
            val result = when (it.code) {
                401 -> ServicePingResult(false, false, SettingsViewModel.formatAuthFailureMessage(tokenName, url, elapsed))
                // Only 200 succeeds, and its message shows whether a credential was sent.
                200 -> {
                    val msg = when {
                        // The built-in AI host answers without a key
                        authHeader.isNullOrBlank() && url.contains("ai.blogsite.example") -> "服务在线 (内置免密, 200, ${elapsed}ms)"
                        !authHeader.isNullOrBlank() -> "凭据与服务正常 (200, ${elapsed}ms)"
                        else -> "服务在线 (200, ${elapsed}ms)"
                    }
                    ServicePingResult(false, true, msg)
                }
                else -> ServicePingResult(false, false, "响应异常 (${it.code}, ${elapsed}ms)")
            }
            cont.resumeWith(Result.success(result))
        }
    }
}
