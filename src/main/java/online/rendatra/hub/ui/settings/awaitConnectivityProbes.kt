package online.rendatra.hub.ui.settings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import okhttp3.OkHttpClient

/** 并发探测四个服务，全部完成后返回。 */
internal suspend fun awaitConnectivityProbes(
    scope: CoroutineScope,
    perServiceTimeoutMs: Long,
    onHalo: (ServicePingResult) -> Unit,
    haloPat: String,
    client: OkHttpClient,
    blogBase: String,
    onVikunja: (ServicePingResult) -> Unit,
    vikunjaToken: String,
    todoBase: String,
    onMemos: (ServicePingResult) -> Unit,
    memosBase: String,
    memosToken: String,
    onAi: (ServicePingResult) -> Unit,
    aiBase: String,
    aiKey: String
): List<Unit> = listOf(
    scope.async { SettingsViewModel.probeHalo(perServiceTimeoutMs, onHalo, haloPat, client, blogBase) },
    scope.async { SettingsViewModel.probeVikunja(perServiceTimeoutMs, onVikunja, vikunjaToken, client, todoBase) },
    scope.async { SettingsViewModel.probeMemos(perServiceTimeoutMs, onMemos, memosBase, memosToken, client) },
    scope.async { probeAi(perServiceTimeoutMs, onAi, aiBase, aiKey, client) }
).awaitAll()
