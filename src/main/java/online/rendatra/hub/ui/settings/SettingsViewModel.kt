/*
 * Backs the settings screen. It holds the service addresses and credentials as state flows and
 * derives a validation error for each URL field. It runs concurrent connectivity probes against
 * four services. It also drives app updates, from the version check through the APK download to
 * launching the installer. The update steps go in order: checkUpdate fills updateInfo only for a
 * newer versionCode, startDownload needs that info and records the downloaded file, and the
 * download's success path or installDownloadedApk hands the file to InstallHelper. downloadJob and
 * connectivityJob each hold the single running job of their kind, so a second download is refused
 * while one runs, and a new connectivity test cancels the previous one.
 */
package online.rendatra.hub.ui.settings

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import kotlin.coroutines.resume
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import online.rendatra.hub.BuildConfig
import online.rendatra.hub.core.datastore.TokenManager
import online.rendatra.hub.core.util.InstallHelper
import online.rendatra.hub.data.model.AppUpdateInfo
import online.rendatra.hub.data.repository.UpdateRepository

/**
 * Hilt supplies the token manager, update repository, shared OkHttp client and application
 * context. All UI state lives in private MutableStateFlows that are exposed read-only through
 * asStateFlow.
 */
@HiltViewModel
class SettingsViewModel @Inject constructor(
    private val tokenManager: TokenManager,
    private val updateRepository: UpdateRepository,
    private val okHttpClient: OkHttpClient,
    @ApplicationContext private val appContext: Context
) : ViewModel() {

    /**
     * The running APK download, if any. It is cleared in the download's finally block and by
     * cancelDownload, dismissUpdateDialog and onCleared.
     */
    private var downloadJob: Job? = null

    // ── 核心服务 Token 与 URL ──
    private val _haloPat = MutableStateFlow("")
    /**
     * These flows start empty and are filled by init. testConnectivity reads their current values,
     * trims them, and replaces blank URLs with the built-in defaults.
     */
    val haloPat: StateFlow<String> = _haloPat.asStateFlow()
    private val _vikunjaToken = MutableStateFlow("")
    val vikunjaToken: StateFlow<String> = _vikunjaToken.asStateFlow()
    private val _blogBaseUrl = MutableStateFlow("")
    val blogBaseUrl: StateFlow<String> = _blogBaseUrl.asStateFlow()
    private val _todoBaseUrl = MutableStateFlow("")
    val todoBaseUrl: StateFlow<String> = _todoBaseUrl.asStateFlow()

    private val _memosBaseUrl = MutableStateFlow("")
    val memosBaseUrl: StateFlow<String> = _memosBaseUrl.asStateFlow()
    private val _aiBaseUrl = MutableStateFlow("")
    val aiBaseUrl: StateFlow<String> = _aiBaseUrl.asStateFlow()
    private val _deepSeekApiKey = MutableStateFlow("")
    val deepSeekApiKey: StateFlow<String> = _deepSeekApiKey.asStateFlow()
    private val _deepSeekModel = MutableStateFlow("")
    val deepSeekModel: StateFlow<String> = _deepSeekModel.asStateFlow()

    // ── URL 格式校验错误 ──
    val blogUrlError: StateFlow<String?>
    val todoUrlError: StateFlow<String?>
    val memosUrlError: StateFlow<String?>
    val aiUrlError: StateFlow<String?>

    /**
     * Returns null for a valid or blank address, otherwise a user-facing error. The error flows
     * built in init call it on every change.
     */
    fun validateUrl(raw: String): String? {
        val trimmed = raw.trim()
        if (trimmed.isBlank()) return null  // 空串用默认值，不报错
        if (!trimmed.startsWith("http://") && !trimmed.startsWith("https://")) {
            return "网址必须以 http:// 或 https:// 开头"
        }
        val normalized = if (!trimmed.endsWith("/")) "$trimmed/" else trimmed
        val parsed = normalized.toHttpUrlOrNull() ?: return "请输入合法的 URL 网址"
        // This rejects addresses that parse but carry an empty host.
        return if (parsed.host.isBlank()) "网址必须包含有效的主机名"
        else null
    }

    // ── 联通性检查 ──
    private val _connectivityStatus = MutableStateFlow(ConnectivityStatus())
    val connectivityStatus: StateFlow<ConnectivityStatus> = _connectivityStatus.asStateFlow()
    /**
     * The current connectivity test. Probe callbacks compare against it by identity, so results
     * from a replaced test are dropped.
     */
    private var connectivityJob: Job? = null

    // 探测专用的短超时、不重试客户端，避免长超时拖慢 UI
    private val fastPingClient: OkHttpClient by lazy {
        // newBuilder derives from the injected client, so the probe client shares its connection
        // pool and dispatcher. The 5-second call timeout caps each whole request, and connection
        // failures are not retried.
        okHttpClient.newBuilder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(4, TimeUnit.SECONDS)
            .writeTimeout(4, TimeUnit.SECONDS)
            .callTimeout(5, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .build()
    }

    // ── 应用更新 ──
    private val _isCheckingUpdate = MutableStateFlow(false)
    val isCheckingUpdate: StateFlow<Boolean> = _isCheckingUpdate.asStateFlow()

    private val _updateInfo = MutableStateFlow<AppUpdateInfo?>(null)
    val updateInfo: StateFlow<AppUpdateInfo?> = _updateInfo.asStateFlow()

    /**
     * Set only when the fetched versionCode is not newer than the running build.
     * dismissLatestVersionNotice clears it.
     */
    private val _isLatestVersion = MutableStateFlow(false)
    val isLatestVersion: StateFlow<Boolean> = _isLatestVersion.asStateFlow()

    private val _isDownloading = MutableStateFlow(false)
    val isDownloading: StateFlow<Boolean> = _isDownloading.asStateFlow()

    private val _downloadProgress = MutableStateFlow(0)
    val downloadProgress: StateFlow<Int> = _downloadProgress.asStateFlow()

    private val _downloadProgressText = MutableStateFlow("")
    val downloadProgressText: StateFlow<String> = _downloadProgressText.asStateFlow()

    /**
     * The last successfully downloaded APK. It is cleared when the file has vanished or the dialog
     * is dismissed.
     */
    private val _downloadedApkFile = MutableStateFlow<File?>(null)
    val downloadedApkFile: StateFlow<File?> = _downloadedApkFile.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    /**
     * 检查应用更新（与当前 versionCode 比较，合并跨版本更新日志）
     */
    fun checkUpdate() {
        // 防重入
        if (_isCheckingUpdate.value) return

        // The flags are reset inside the coroutine. The re-entry guard above reads
        // _isCheckingUpdate before this launch sets it.
        viewModelScope.launch {
            _isCheckingUpdate.value = true
            _errorMessage.value = null
            _isLatestVersion.value = false

            val result = updateRepository.checkForUpdate()
            result.onSuccess { info ->
                _isCheckingUpdate.value = false
                // Example: with running VERSION_CODE 10, remote 12 stores the info with its
                // changelog merged from version 10 onward. Remote 10 or lower only raises the
                // latest-version notice.
                if (info.versionCode > BuildConfig.VERSION_CODE) {
                    val merged = info.getCumulativeChangelog(BuildConfig.VERSION_CODE)
                    _updateInfo.value = info.copy(changelog = merged)
                } else {
                    _isLatestVersion.value = true
                }
            }.onFailure { e ->
                _isCheckingUpdate.value = false
                // Failures surface through errorMessage, and updateInfo keeps its previous value.
                _errorMessage.value = e.localizedMessage ?: "检查更新失败"
            }
        }
    }

    /**
     * 启动 APK 后台下载
     */
    fun startDownload(context: Context) {
        // A download needs update info, so checkUpdate must have found a newer version first.
        val info = _updateInfo.value ?: return
        // Only one download may run; further calls are ignored while the job is active.
        if (downloadJob?.isActive == true) return
        // The download outlives the screen, so it keeps the application context, not the Activity.
        val appContext = context.applicationContext

        // The job is stored so that cancelDownload, dismissUpdateDialog and onCleared can cancel
        // it.
        downloadJob = viewModelScope.launch {
            _isDownloading.value = true
            _downloadProgress.value = 0
            _downloadProgressText.value = "准备连接下载..."

            try {
                // The repository reports progress as percent, bytes downloaded and total bytes.
                // The text form comes from formatDownloadProgressText, which falls back to a
                // size-only message when the total is unknown.
                val result = updateRepository.downloadApk(
                    downloadUrl = info.downloadUrl,
                    expectedSha256 = info.sha256,
                    onProgress = { percent, downloaded, total ->
                        _downloadProgress.value = percent
                        _downloadProgressText.value =
                            formatDownloadProgressText(percent, downloaded, total)
                    }
                )

                result.onSuccess { file ->
                    _downloadedApkFile.value = file
                    _downloadProgress.value = 100
                    // On success the installer is launched at once with the application context
                    // captured above.
                    launchApkInstaller(appContext, file)
                }.onFailure { e ->
                    _downloadProgressText.value = ""
                    _errorMessage.value = "下载安装包失败: ${e.localizedMessage ?: ""}"
                }
            } catch (e: kotlinx.coroutines.CancellationException) {
                // Cancellation comes from cancelDownload, dismissUpdateDialog or onCleared. It
                // resets progress instead of reporting an error.
                _downloadProgress.value = 0
                _downloadProgressText.value = ""
            } finally {
                // This runs on success, failure and cancellation alike, so the downloading flag
                // never stays set after the job ends.
                _isDownloading.value = false
                downloadJob = null
            }
        }
    }

    /**
     * 取消当前下载
     */
    fun cancelDownload() {
        // State is reset right away instead of waiting for the job's finally block, so the UI
        // updates before the coroutine actually stops.
        downloadJob?.cancel()
        downloadJob = null
        _isDownloading.value = false
        _downloadProgress.value = 0
        _downloadProgressText.value = ""
        // The currently recorded APK (possibly null) is handed to the repository's stale-download
        // cleanup.
        updateRepository.cleanupStaleDownloads(_downloadedApkFile.value)
    }

    /**
     * 如果文件已下载成功，直接唤起安装（带文件有效性校验）
     */
    fun installDownloadedApk(context: Context) {
        val file = _downloadedApkFile.value
        // A null reference and a file deleted from disk are handled the same way.
        if (file == null || !file.exists()) {
            // resolveMissingApkFeedback always asks to clear the file, so the user must download
            // again.
            val feedback = resolveMissingApkFeedback()
            if (feedback.clearDownloadedFile) {
                _downloadedApkFile.value = null
            }
            _downloadProgressText.value = feedback.progressText
            return
        }
        launchApkInstaller(context, file)
    }

    private fun launchApkInstaller(context: Context, file: File) {
        // installApk reports whether the installer was launched. Permission is queried afterwards,
        // so a failed launch can be told apart from missing install-unknown-apps permission.
        val launched = InstallHelper.installApk(context, file)
        val feedback = resolveInstallLaunchFeedback(
            installed = launched,
            hasPermission = InstallHelper.hasInstallPermission(context)
        )
        _downloadProgressText.value = feedback.progressText
        // errorMessage is overwritten only when the feedback carries one; a missing permission
        // sets just the progress text.
        feedback.errorMessage?.let { _errorMessage.value = it }
    }

    /**
     * 关闭更新弹窗时，清理已下载的 APK
     */
    fun dismissUpdateDialog() {
        // 如果下载正在进行中，取消它
        if (_isDownloading.value || downloadJob?.isActive == true) {
            // The download is cancelled, and its state is reset in the same way as in
            // cancelDownload.
            downloadJob?.cancel()
            downloadJob = null
            _isDownloading.value = false
            _downloadProgress.value = 0
        }

        // 清理最新下载的 APK
        _downloadedApkFile.value?.let {
            // Delete failures are swallowed so that dismissing the dialog always completes.
            try { if (it.exists()) it.delete() } catch (_: Exception) {}
        }
        // 清理所有过期的下载缓存
        updateRepository.cleanupStaleDownloads()

        // Clearing updateInfo closes the dialog, and a later startDownload returns early until
        // checkUpdate runs again.
        _updateInfo.value = null
        _downloadedApkFile.value = null
        _downloadProgressText.value = ""
    }

    /**
     * 退出设置页面时，清理残留更新缓存
     */
    override fun onCleared() {
        // Cancelling here ends the download's coroutine, and leftover downloads are cleaned up
        // with the current file passed along.
        super.onCleared()
        downloadJob?.cancel()
        downloadJob = null
        updateRepository.cleanupStaleDownloads(_downloadedApkFile.value)
    }

    /**
     * 关闭已是最新版本提示
     */
    fun dismissLatestVersionNotice() {
        _isLatestVersion.value = false
    }

    /**
     * 关闭错误提示
     */
    fun dismissError() {
        _errorMessage.value = null
    }

    /**
     * Each error flow maps its URL flow through validateUrl. The flows stay active for 5 seconds
     * after the last subscriber leaves and start as null.
     */
    init {
        blogUrlError = _blogBaseUrl.map { validateUrl(it) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)
        todoUrlError = _todoBaseUrl.map { validateUrl(it) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)
        memosUrlError = combine(
            _memosBaseUrl,
            tokenManager.memosTokenFlow
        ) { url, token ->
            val formatErr = validateUrl(url)
            if (formatErr != null) return@combine formatErr
            if (token.isNotBlank() && url.trim().isBlank()) {
                return@combine "已配置 Memos 凭据，请同时填写 Memos 实例服务地址"
            }
            null
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)
        aiUrlError = _aiBaseUrl.map { validateUrl(it) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

        // 初始化：清空令牌，服务地址恢复默认值
        viewModelScope.launch {
            // Tokens are cleared and URLs and the model are set to defaults each time the
            // ViewModel is created. This launch writes the values that the error flows above
            // observe.
            _haloPat.value = ""
            _vikunjaToken.value = ""
            _blogBaseUrl.value = "https://site.example/"
            _todoBaseUrl.value = "https://todo.site.example/"
            _memosBaseUrl.value = "https://memos.site.example/"
            _aiBaseUrl.value = "https://magpie.site.example/v1/"
            _deepSeekApiKey.value = ""
            _deepSeekModel.value = "group/never-stuck"
        }
    }

    /**
     * 异步测试四个核心服务的 API 连通性及权限有效性（并发执行，单项超时）
     */
    fun testConnectivity() {
        // A new test cancels the previous one, so only the latest run writes status.
        connectivityJob?.cancel()
        // LAZY start ensures connectivityJob is assigned before the body runs, so the identity
        // checks against myJob see this job as current.
        connectivityJob = viewModelScope.launch(kotlinx.coroutines.Dispatchers.IO, kotlinx.coroutines.CoroutineStart.LAZY) {
            // This captures the job of this run for comparison inside the callbacks and the
            // finally block.
            val myJob = kotlin.coroutines.coroutineContext[Job]
            // All four services are reset to ServicePingResult(true) while checking, before any
            // probe reports.
            _connectivityStatus.value = ConnectivityStatus(
                isChecking = true,
                halo = ServicePingResult(true),
                vikunja = ServicePingResult(true),
                memos = ServicePingResult(true),
                ai = ServicePingResult(true)
            )

            val blogBase = _blogBaseUrl.value.trim().ifBlank { "https://site.example/" }.trimEnd('/')
            val haloPat = _haloPat.value.trim()

            val todoBase = _todoBaseUrl.value.trim().ifBlank { "https://todo.site.example/" }.trimEnd('/')
            // An optional "Bearer " or "bearer " prefix is stripped. For example, "Bearer abc "
            // becomes "abc".
            val vikunjaToken = _vikunjaToken.value.trim().removePrefix("Bearer ").removePrefix("bearer ").trim()

            val memosBase = _memosBaseUrl.value.trim().ifBlank { "https://memos.site.example/" }.trimEnd('/')
            // The Memos token comes from TokenManager's cache, not from a field of this ViewModel,
            // and may be null.
            val memosToken = tokenManager.getCachedMemosToken()

            val aiBase = _aiBaseUrl.value.trim().ifBlank { "https://magpie.site.example/v1/" }.trimEnd('/')
            val aiKey = _deepSeekApiKey.value.trim()

            try {
                // 回调：原子更新对应微服务状态，不阻塞其余服务（并发执行 + 单项超时处理）
                runConcurrentConnectivityProbes(
                    client = fastPingClient,
                    blogBase = blogBase,
                    haloPat = haloPat,
                    todoBase = todoBase,
                    vikunjaToken = vikunjaToken,
                    memosBase = memosBase,
                    memosToken = memosToken,
                    aiBase = aiBase,
                    aiKey = aiKey,
                    onHalo = { res -> if (connectivityJob === myJob) _connectivityStatus.update { it.copy(halo = res) } },
                    onVikunja = { res -> if (connectivityJob === myJob) _connectivityStatus.update { it.copy(vikunja = res) } },
                    onMemos = { res -> if (connectivityJob === myJob) _connectivityStatus.update { it.copy(memos = res) } },
                    onAi = { res -> if (connectivityJob === myJob) _connectivityStatus.update { it.copy(ai = res) } }
                )
            } finally {
                // isChecking is cleared only if no newer test has replaced this one, so a
                // cancelled run cannot end the newer run's spinner.
                if (connectivityJob === myJob) {
                    _connectivityStatus.update { it.copy(isChecking = false) }
                }
            }
        }
        // The job was created lazily, so this start is what actually runs it.
        connectivityJob?.start()
    }

    companion object {
        /**
         * The default per-service timeout in runConcurrentConnectivityProbes. It matches the probe
         * client's 5-second call timeout.
         */
        const val DEFAULT_PING_TIMEOUT_MS: Long = 5000L
        data class ApkInstallFeedback(
            val clearDownloadedFile: Boolean,
            val progressText: String,
            val errorMessage: String? = null
        )

        /**
         * 安装包不可用时的反馈映射（失效文件需清理）
         */
        internal fun resolveMissingApkFeedback(): ApkInstallFeedback {
            /**
             * Every missing-file case maps to clearing the reference and asking for a new
             * download.
             */
            return ApkInstallFeedback(
                clearDownloadedFile = true,
                progressText = "安装包已失效，请重新下载"
            )
        }

        /**
         * 唤起系统安装后的反馈映射（成功 / 无权限 / 拉起失败 三态可区分）
         */
        internal fun resolveInstallLaunchFeedback(
            installed: Boolean,
            hasPermission: Boolean
        ): ApkInstallFeedback {
            // A successful launch never sets an error and keeps the file.
            if (installed) {
                return ApkInstallFeedback(
                    clearDownloadedFile = false,
                    progressText = "已启动系统安装程序"
                )
            }
            // Without install permission only a progress hint is shown, telling the user to grant
            // it and tap install again.
            return if (!hasPermission) {
                ApkInstallFeedback(
                    clearDownloadedFile = false,
                    progressText = "请先开启「允许安装未知应用」权限，开启后返回点击「立即安装」",
                    errorMessage = null
                )
            } else {
                // With permission present but launch failed, the same text goes to both the
                // progress line and errorMessage.
                ApkInstallFeedback(
                    clearDownloadedFile = false,
                    progressText = "拉起系统安装程序失败，请重新下载或手动安装",
                    errorMessage = "拉起系统安装程序失败，请重新下载或手动安装"
                )
            }
        }

        /**
         * 下载进度文案（区分总大小已知 / 未知两种路径）
         */
        internal fun formatDownloadProgressText(progress: Int, current: Long, total: Long): String {
            // Bytes are converted to MiB. Example: progress 50, current 5242880, total 10485760
            // gives "正在下载 50% (5.0 / 10.0 MB)".
            val mbCurrent = current / (1024.0 * 1024.0)
            // A negative progress or a total of 0 or less selects the downloaded-only form. For
            // example, current 1572864 gives "已下载 1.5 MB".
            return if (progress >= 0 && total > 0) {
                val mbTotal = total / (1024.0 * 1024.0)
                // The default locale decides the decimal separator in the MB figures.
                String.format(Locale.getDefault(), "正在下载 %d%% (%.1f / %.1f MB)", progress, mbCurrent, mbTotal)
            } else {
                String.format(Locale.getDefault(), "正在下载 (已下载 %.1f MB)", mbCurrent)
            }
        }

        /**
         * 将每个微服务的探测拆分为独立协程并发执行，避免单项卡住 / 超时阻塞整体刷新。
         * 使用 supervisorScope 隔离单项失败；每项走 [pingEndpointAsync] 的短超时 + 子项兜底超时。
         */
        internal suspend fun runConcurrentConnectivityProbes(
            client: OkHttpClient,
            blogBase: String,
            haloPat: String,
            todoBase: String,
            vikunjaToken: String,
            memosBase: String,
            memosToken: String?,
            aiBase: String,
            aiKey: String,
            perServiceTimeoutMs: Long = DEFAULT_PING_TIMEOUT_MS,
            onHalo: (ServicePingResult) -> Unit,
            onVikunja: (ServicePingResult) -> Unit,
            onMemos: (ServicePingResult) -> Unit,
            onAi: (ServicePingResult) -> Unit
        ): List<Unit> = supervisorScope {
            // The supervisor scope is passed as the parent together with the timeout and each
            // service's callback and inputs; a null Memos token becomes an empty string.
            // supervisorScope returns only after all its children finish, and one child's failure
            // does not cancel the others.
            awaitConnectivityProbes(
                this, perServiceTimeoutMs,
                onHalo, haloPat, client, blogBase,
                onVikunja, vikunjaToken, todoBase,
                onMemos, memosBase, memosToken.orEmpty(),
                onAi, aiBase, aiKey
            )
        }

        /**
         * 单项探测的子项超时兜底：即使某个端点的探测回调永不触发，该单项也不会无限期
         * 占用协程或卡住 UI。超时/失败均映射为该 UI 状态的 ping 结果。
         * 结合 ping 客户端的 call-级 5 秒硬超时双重兜底。
         */
        private suspend fun pingWithTimeout(
            timeoutMs: Long,
            block: suspend () -> ServicePingResult
        ): ServicePingResult {
            // The elapsed time is measured from here, so a timeout reports roughly the limit, for
            // example "5003" for a 5000 ms limit.
            val startTime = System.currentTimeMillis()
            return try {
                withTimeout(timeoutMs) { block() }
            } catch (_: TimeoutCancellationException) {
                val cost = System.currentTimeMillis() - startTime
                ServicePingResult(false, false, "$cost")
            } catch (e: kotlinx.coroutines.CancellationException) {
                // Genuine cancellation is rethrown so that a replaced or cleared test stops
                // instead of producing a result.
                throw e
            } catch (e: Exception) {
                val cost = System.currentTimeMillis() - startTime
                ServicePingResult(
                    false,
                    false,
                    "${e.localizedMessage ?: ""}, $cost"
                )
            }
        }

        /**
         * 基于 okhttp3.Callback 的端点探测（不阻塞线程，挂起等待响应）
         */
        internal suspend fun pingEndpointAsync(
            client: OkHttpClient,
            url: String,
            authHeader: String?,
            tokenName: String = ""
        ): ServicePingResult {
            // Non-HTTP URLs return a failure at once without building a request.
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                return ServicePingResult(false, false, "未配置有效服务地址")
            }
            val startTime = System.currentTimeMillis()
            // 使用 GET 探活
            val requestBuilder = Request.Builder()
                .url(url)
                .get()
            // The Authorization header is sent only when a non-blank value is given, so
            // unauthenticated probes go out with no header.
            if (!authHeader.isNullOrBlank()) {
                requestBuilder.header("Authorization", authHeader)
            }
            val request = requestBuilder.build()
            val call = client.newCall(request)

            // The cancellation handler is registered before enqueueing, so CallCanceller receives
            // the call whenever the waiting coroutine is cancelled. PingCallback gets the
            // continuation along with the start time, auth header, URL and token name.
            return suspendCancellableCoroutine { continuation ->
                continuation.invokeOnCancellation(CallCanceller(call))
                call.enqueue(PingCallback(continuation, startTime, authHeader, url, tokenName))
            }
        }

        /**
         * 格式化 401 状态的失败展示文案（Token 失效细分）
         */
        fun formatAuthFailureMessage(tokenName: String, url: String, cost: Long): String {
            val hint = if (tokenName == "Token" && url.contains("memos")) {
                "Token失效，请在日记页重新登录"
            } else {
                ""
            }
            return "$hint (401, ${cost}ms)"
        }

        /**
         * Memos 探活前置校验：未配置服务地址时无需发起探测请求
         */
        fun resolveMemosPingPrecheck(memosBase: String): ServicePingResult? {
            // A blank address yields a finished result with an empty message; null means the probe
            // should be sent.
            if (memosBase.isBlank()) {
                return ServicePingResult(false, null, "")
            }
            return null
        }

        /**
         * AI 探活前置校验（自有代理地址无需本地 API Key；其他地址要求配置 API Key）
         * 返回 null 表示应当真正发起探测
         */
        fun resolveAiPingPrecheck(aiBase: String, aiKey: String): ServicePingResult? {
            // The checks run in order: a blank address, then the proxy-address exemption, then a
            // blank key.
            if (aiBase.isBlank()) {
                return ServicePingResult(false, null, "未配置接口地址")
            }
            // 自有代理地址无需校验本地 API Key
            if (aiBase.contains("ai.site.example")) {
                // The proxy test is a plain substring match, so any URL containing that text, in
                // its path as well, skips the key check.
                return null
            }
            if (aiKey.isBlank()) {
                // This rejects a non-proxy address with no API key locally, without sending a
                // request.
                return ServicePingResult(false, null, "未配置 (本地解析)")
            }
            return null
        }
    }
}
