/*
 * Backs the memos diary screen: private flows for loading, errors, upload progress, session
 * expiry, weather and the tag filter are combined with the repository's memo and login flows into
 * one MemosUiState that the UI collects. Actions such as refresh, createDiary, updateMemo, login
 * and convertMemoToTodo run in viewModelScope, call the repository or use case, and report back by
 * writing those flows or through callbacks. _isLoading is shared by refresh, register, login,
 * logout, updateMemo and convertMemoToTodo, and all of them except refresh return at once while it
 * is true. Diary creation is serialized by its own submit gate instead of _isLoading.
 */
package online.rendatra.hub.ui.memos

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.File
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import online.rendatra.hub.core.datastore.TokenManager
import online.rendatra.hub.core.util.ImageCompressor
import online.rendatra.hub.data.model.MemoAttachmentDto
import online.rendatra.hub.data.model.MemoDto
import online.rendatra.hub.data.repository.MemoToTaskDraft
import online.rendatra.hub.data.repository.MemoToTaskUseCase
import online.rendatra.hub.data.repository.MemosRepository
import online.rendatra.hub.data.repository.WeatherRepository

@HiltViewModel
class MemosViewModel @Inject constructor(
    internal val repository: MemosRepository,
    private val weatherRepository: WeatherRepository,
    private val tokenManager: TokenManager,
    private val memoToTaskUseCase: MemoToTaskUseCase
) : ViewModel() {

    /**
     * Null means no tag filter; selectTag toggles it and a successful createDiary resets it.
     */
    private val _selectedTag = MutableStateFlow<String?>(null)
    private val _isLoading = MutableStateFlow(false)
    /**
     * Carries both real errors and notices, such as the offline-saved message in createDiary;
     * clearError and the start of refresh and createDiary reset it.
     */
    private val _errorMessage = MutableStateFlow<String?>(null)
    private val _uploadState = MutableStateFlow(UploadUiState())
    // 全局会话过期状态
    private val _isSessionExpired = MutableStateFlow(false)
    /**
     * Kept so a new refresh can cancel the one still running.
     */
    private var refreshJob: Job? = null

    /** Set by a card just before it starts a shared-element transition. */
    val isTransitioning = MutableStateFlow(false)
    /**
     * Guards createDiary so a second tap while a submission runs is ignored; it is acquired before
     * the coroutine starts and released in that coroutine's finally block.
     */
    private val diarySubmitGate = DiarySubmitGate()

    /**
     * Returns false when a submission already holds the gate; every true result must be paired
     * with releaseDiarySubmitLock.
     */
    internal fun tryAcquireDiarySubmitLock(): Boolean = diarySubmitGate.tryAcquire()

    internal fun releaseDiarySubmitLock() {
        diarySubmitGate.release()
    }

    // AI 智能转派状态
    private val _isAiAnalyzing = MutableStateFlow(false)
    val isAiAnalyzing: StateFlow<Boolean> = _isAiAnalyzing.asStateFlow()
    /**
     * Lets a new analysis cancel the previous one, so only the latest request delivers a result.
     */
    private var aiAnalyzeJob: Job? = null

    // 本地编辑草稿缓存：保存失败时暂存用户正在编辑的内容
    private val _unsavedEditDrafts = MutableStateFlow<Map<String, Pair<String, String>>>(emptyMap())
    /**
     * Keyed by memo name; each value is the (content, visibility) pair whose save failed in
     * updateMemo.
     */
    val unsavedEditDrafts: StateFlow<Map<String, Pair<String, String>>> = _unsavedEditDrafts.asStateFlow()

    // 读取全局草稿，优先读取缓存，无则提取 DTO 中原有的内容
    fun getEditDraft(memo: MemoDto): Pair<String, String> {
        // A cached draft wins over the memo itself, so after a failed save the editor reopens with
        // the unsaved text and visibility instead of displayContent.
        return _unsavedEditDrafts.value[memo.name] ?: (memo.displayContent to memo.visibility)
    }

    fun clearEditDraft(memoName: String) {
        // Removing a name that has no draft leaves the map unchanged.
        _unsavedEditDrafts.value = _unsavedEditDrafts.value - memoName
    }

    /**
     * Starts with a fixed weather label so the header has text before the first fetch finishes.
     */
    private val _weatherState = MutableStateFlow(WeatherUiState(
        weatherRepository.getFormattedTodayDate(),
        "☀️ 晴",
        isFetching = false,
        hasLocationPermission = weatherRepository.hasLocationPermission()
    ))

    /**
     * Merges the four status flows into one value that is emitted again whenever any of them
     * changes.
     */
    private val _statusFlow = combine(
        _isLoading,
        _errorMessage,
        _uploadState,
        _isSessionExpired
    ) { isLoading, errorMessage, uploadState, isSessionExpired ->
        MemosStatusData(
            isLoading = isLoading,
            errorMessage = errorMessage,
            uploadState = uploadState,
            isSessionExpired = isSessionExpired
        )
    }

    /**
     * combine waits for a first value from every source, so this emits only after all four
     * repository login flows have produced one.
     */
    private val _userFlow = combine(
        repository.isMemosLoggedInFlow,
        repository.memosUsernameFlow,
        repository.memosUserIdFlow,
        repository.memosUserRoleFlow
    ) { isLoggedIn, username, userId, userRole ->
        UserIdentityData(
            isLoggedIn = isLoggedIn,
            username = username,
            userId = userId,
            role = userRole
        )
    }

    /**
     * Tags are collected from all memos before filtering, so the tag list does not shrink when a
     * tag is selected; memos tagged [a, b] and [b, c] give [a, b, c] whatever the selection.
     */
    private val _dataFlow = combine(
        repository.localMemosFlow,
        _selectedTag,
        _weatherState,
        tokenManager.memosBaseUrlFlow,
        _userFlow
    ) { memos, selectedTag, weatherState, memosBaseUrl, user ->
        MemosCombinedData(
            memos = filterMemosByTag(memos, selectedTag),
            allAvailableTags = memos.flatMap { it.tags }.distinct().sorted(),
            weatherState = weatherState,
            memosBaseUrl = memosBaseUrl,
            isMemosLoggedIn = user.isLoggedIn,
            memosUsername = user.username,
            memosUserId = user.userId,
            userRole = user.role
        )
    }

    /**
     * WhileSubscribed(5000) keeps the upstream flows collected for five seconds after the last
     * collector leaves, so a brief configuration change does not restart them; until the first
     * combined value, collectors see the initial state with isLoading true. selectedTag is read
     * from _selectedTag directly, not from the combined data.
     */
    val uiState: StateFlow<MemosUiState> = combine(
        _statusFlow,
        _dataFlow
    ) { status, data ->
        MemosUiState(
            memos = data.memos,
            isLoading = status.isLoading,
            errorMessage = status.errorMessage,
            isUploadingImage = status.uploadState.isUploading,
            uploadProgressText = status.uploadState.progressText,
            todayDate = data.weatherState.date,
            currentWeather = data.weatherState.weather,
            isFetchingWeather = data.weatherState.isFetching,
            hasLocationPermission = data.weatherState.hasLocationPermission,
            allTags = data.allAvailableTags,
            selectedTag = _selectedTag.value,
            memosBaseUrl = data.memosBaseUrl,
            isCloudLoggedIn = data.isMemosLoggedIn,
            currentUsername = data.memosUsername,
            currentUserId = data.memosUserId,
            isSessionExpired = status.isSessionExpired,
            currentUserRole = data.userRole ?: "USER"
        )
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = MemosUiState(isLoading = true, todayDate = weatherRepository.getFormattedTodayDate(), hasLocationPermission = weatherRepository.hasLocationPermission())
    )

    init {
        // The legacy token cleanup finishes before the first refresh because both run in the same
        // coroutine.
        viewModelScope.launch {
            tokenManager.clearLegacyAdminTokenIfNeeded()
            refresh()
        }
    }

    fun refresh() {
        // Cancelling first means only the latest refresh writes the error and session flags.
        refreshJob?.cancel()
        refreshJob = viewModelScope.launch {
            _isLoading.value = true
            try {
            _errorMessage.value = null
            val hasPermission = weatherRepository.hasLocationPermission()
            // The date is recomputed on each refresh, so a screen kept open across midnight shows
            // the current day.
            _weatherState.update { state ->
                state.copy(
                    date = weatherRepository.getFormattedTodayDate(),
                    hasLocationPermission = hasPermission
                )
            }
            // Weather loads in its own viewModelScope coroutine, not as a child of refreshJob, so
            // the memo refresh does not wait for it and cancelling the refresh leaves it running.
            loadRealtimeWeather(forceRefresh = true)

            val result = repository.refreshMemos()
            if (result.isFailure) {
                val rawMsg = result.exceptionOrNull()?.message ?: "刷新日记失败"
                // 拦截全局过期信号
                if (rawMsg.contains("登录会话已过期") || rawMsg.contains("401")) {
                    // Session expiry is detected only from message text: a failure whose message
                    // contains the expiry phrase or "401" sets the flag, and any other failure
                    // only shows the message.
                    _isSessionExpired.value = true
                }
                _errorMessage.value = rawMsg
            } else {
                // 刷新成功，重置过期状态
                _isSessionExpired.value = false
            }
            } finally {
                // Runs even when the job is cancelled, so a cancelled refresh still clears the
                // loading flag.
                _isLoading.value = false
            }
        }
    }

    fun loadRealtimeWeather(forceRefresh: Boolean = false) {
        viewModelScope.launch {
            val hasPermission = weatherRepository.hasLocationPermission()
            // isLoading is set before the fetch so the weather display can show progress; the
            // permission is read again on every load.
            _weatherState.update { it.copy(isFetching = true, hasLocationPermission = hasPermission) }
            val weather = weatherRepository.fetchCurrentWeather(forceRefresh = forceRefresh)
            _weatherState.update { state -> 
                state.copy(
                    date = weatherRepository.getFormattedTodayDate(),
                    weather = weather, 
                    isFetching = false,
                    hasLocationPermission = hasPermission
                )
            }
        }
    }

    fun refreshWeather() {
        loadRealtimeWeather(forceRefresh = true)
    }

    /**
     * 由 UI 层在权限弹窗授予成功后调用，立即应用权限状态并刷新天气
     */
    fun onLocationPermissionGranted() {
        // 直接覆写为 true，绕过系统缓存延迟
        _weatherState.update { it.copy(hasLocationPermission = true) }
        // The launched load reads the permission from the repository again and writes that value
        // as soon as it starts, replacing the forced true.
        loadRealtimeWeather(forceRefresh = true)
    }

    fun selectWeather(weather: String) {
        _weatherState.update { it.copy(weather = weather) }
        // The manual choice is shown at once and is also passed to the repository.
        weatherRepository.saveWeather(weather)
    }

    fun selectTag(tag: String?) {
        // Choosing the active tag again clears the filter: with "work" selected, selectTag("work")
        // sets null and selectTag("home") switches to home.
        _selectedTag.value = if (_selectedTag.value == tag) null else tag
    }

    fun createDiary(
        context: Context,
        thought: String,
        imageUris: List<Uri> = emptyList(),
        includeDateAndWeather: Boolean = true,
        customWeather: String? = null,
        visibility: String = "PRIVATE",
        onSuccess: () -> Unit = {}
    ) {
        // Nothing is submitted when there is neither text nor an image.
        if (thought.isBlank() && imageUris.isEmpty()) return
        // While another submission holds the gate this call does nothing and gives no message.
        if (!tryAcquireDiarySubmitLock()) return

        _uploadState.value = UploadUiState(isUploading = false, progressText = "正在保存日记...")
        viewModelScope.launch {
            try {
            _errorMessage.value = null
            val attachments = mutableListOf<MemoAttachmentDto>()
            if (imageUris.isNotEmpty()) {
                _uploadState.value = UploadUiState(isUploading = true, progressText = "正在压缩与上传照片 (1/${imageUris.size})...")
                // 统一定义本地离线附件物理沙盒，确保多媒体图片在离线拦截时能安稳落盘
                val localDir = File(context.filesDir, "local_memos_images")

                // Images are processed one by one in order, and the first compression or upload
                // failure ends the submission without creating the memo, while the finally block
                // still releases the gate. With three images the status reads (1/3), (2/3), (3/3).
                for ((index, uri) in imageUris.withIndex()) {
                    _uploadState.value = UploadUiState(isUploading = true, progressText = "正在压缩与上传照片 (${index + 1}/${imageUris.size})...")
                    
                    // 执行压缩解析流转
                    val compressionResult = ImageCompressor.compressImage(context, uri)
                    if (compressionResult.isFailure) {
                        val msg = compressionResult.exceptionOrNull()?.localizedMessage ?: "未知错误"
                        _errorMessage.value = "照片读取或压缩失败: $msg"
                        return@launch
                    }
                    
                    val result = compressionResult.getOrThrow()
                    // The staging directory under filesDir is passed along with the compressed
                    // bytes and their base64 form; the returned string is what the memo lists as
                    // an attachment.
                    val uploadResult = repository.uploadOrStageAttachment(
                        localImagesDir = localDir,
                        filename = result.filename, 
                        mimeType = result.mimeType, 
                        base64Content = result.base64Content, 
                        rawBytes = result.bytes
                    )
                    
                    if (uploadResult.isFailure) {
                        _errorMessage.value = "照片上传及本地暂存失败，已取消提交以防丢图: ${uploadResult.exceptionOrNull()?.localizedMessage}"
                        return@launch
                    }
                    attachments.add(uploadResult.getOrThrow())
                }
                _uploadState.value = UploadUiState(isUploading = false, progressText = "正在保存日记...")
            }

            // Example: for date D and weather "☀️ 晴", the thought "  hi " becomes "📅 D · ☀️ 晴", a
            // blank line, then "hi", and a blank thought gives the header alone. The 📅 check runs
            // on the untrimmed thought, so leading spaces before the emoji still get a header
            // added.
            val finalContent = if (includeDateAndWeather) {
                val dateStr = weatherRepository.getFormattedTodayDate()
                // customWeather overrides the weather currently shown.
                val cWeather = customWeather ?: _weatherState.value.weather
                val header = "📅 $dateStr · $cWeather"
                // 如果正文本身已经以日期开头，则不重复叠加
                if (thought.startsWith("📅")) {
                    thought.trim()
                } else {
                    if (thought.isBlank()) header else "$header\n\n${thought.trim()}"
                }
            } else {
                thought.trim()
            }

            val result = repository.createMemo(finalContent, visibility, attachments)
            if (result.isSuccess) {
                // 在发单成功/转入本地沙盒后，安全剔除所有没用的临时缓存照片 JPG 原文件，防手机内存被塞爆
                if (imageUris.isNotEmpty()) {
                    // Cleanup runs only after the memo was created, so a failed submission leaves
                    // the camera files in place.
                    val cacheDir = File(context.cacheDir, "camera_photos")
                    deleteSubmittedCameraPhotos(cacheDir, imageUris.map { it.toString() })
                }

                // 清理显著标签
                _selectedTag.value = null
                onSuccess()
                // 如果云端不可见，但是生成了本地转入沙盒伪单号，在顶端浮窗通知小白保存成功并已托管本地
                val createdMemo = result.getOrNull()
                // A name starting with memos/local_ marks a memo kept locally; the notice goes out
                // through _errorMessage, and only when a token is cached.
                if (createdMemo?.name?.startsWith("memos/local_") == true) {
                    if (tokenManager.cachedMemosToken.isNotBlank()) {
                        _errorMessage.value = "当前处于离线状态，日记与照片已暂存本地，网络恢复后将自动同步至云端"
                    }
                }
                // 发布本地日记/照片成功后，立刻在后台协程触发底层同步核心
                viewModelScope.launch {
                    // Launched as a separate coroutine so the sync does not delay the finally
                    // block below or hold the submit gate.
                    syncMemosAfterCreate()
                }
            } else {
                _errorMessage.value = result.exceptionOrNull()?.message ?: "发布日记失败"
            }
            } finally {
                // Always resets the upload banner and releases the gate, including after the early
                // returns above.
                _uploadState.value = UploadUiState(isUploading = false, progressText = null)
                releaseDiarySubmitLock()
            }
        }
    }

    fun deleteMemo(name: String) {
        viewModelScope.launch {
            val result = repository.deleteMemo(name)
            if (result.isFailure) {
                _errorMessage.value = result.exceptionOrNull()?.message ?: "删除失败"
            }
        }
    }

    fun register(username: String, password: String, onSuccess: () -> Unit, onError: (String) -> Unit) {
        // Skipped while any other loading action, refresh included, is running.
        if (_isLoading.value) return
        viewModelScope.launch {
            _isLoading.value = true
            try {
                // Only the username is trimmed; the password is sent as typed.
                val result = repository.register(username.trim(), password)
                if (result.isSuccess) onSuccess() else onError(result.exceptionOrNull()?.message ?: "注册失败")
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun login(username: String, password: String, onSuccess: () -> Unit, onError: (String) -> Unit) {
        if (_isLoading.value) return
        viewModelScope.launch {
            _isLoading.value = true
            try {
                val result = repository.login(username.trim(), password)
                if (result.isSuccess) {
                    // A successful login clears the expired-session banner that refresh may have
                    // raised.
                    _isSessionExpired.value = false
                    onSuccess()
                } else {
                    onError(result.exceptionOrNull()?.message ?: "登录失败，请检查账号密码")
                }
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun logout(onSuccess: () -> Unit = {}) {
        if (_isLoading.value) return
        viewModelScope.launch {
            _isLoading.value = true
            try {
                // The flag is cleared before the repository logout, so the banner is gone even if
                // logout throws.
                _isSessionExpired.value = false
                repository.logout()
                onSuccess()
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun dismissSessionExpired() {
        _isSessionExpired.value = false
    }

    fun updateMemo(memo: MemoDto, newContent: String, newVisibility: String, onSuccess: () -> Unit = {}) {
        if (_isLoading.value) return
        viewModelScope.launch {
            _isLoading.value = true
            try {
                val result = repository.updateMemo(memo.name, newContent, newVisibility)
                if (result.isSuccess) {
                    // 修改成功后立刻消除本地离线编辑草稿，将控制权交接给云端最新状态
                    clearEditDraft(memo.name)
                    onSuccess()
                    // A full refresh follows so the list reflects the server copy.
                    refresh()
                } else {
                    // 断网或异常时走到 else，则将用户正在编辑的内容持久化缓存到 UI 状态中，阻止悬浮页面退出导致草稿意外丢失
                    _unsavedEditDrafts.value = _unsavedEditDrafts.value + (memo.name to (newContent to newVisibility))
                    _errorMessage.value = "修改日记失败（已为您暂存草稿）: ${result.exceptionOrNull()?.localizedMessage ?: "网络异常"}"
                }
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * 将本地日记手动转化为待办草稿
     */
    fun parseMemoToTaskDraft(memo: MemoDto): MemoToTaskDraft {
        return memoToTaskUseCase.parseDraft(memo)
    }

    /**
     * 发起一次非阻塞的离线/云端 AI 增强解析。
     */
    fun analyzeDraftWithAi(memo: MemoDto, onResult: (MemoToTaskDraft) -> Unit) {
        aiAnalyzeJob?.cancel()
        aiAnalyzeJob = viewModelScope.launch {
            _isAiAnalyzing.value = true
            try {
                val enhancedDraft = memoToTaskUseCase.parseDraftWithAi(memo)
                onResult(enhancedDraft)
            } catch (e: CancellationException) {
                // Rethrown so a cancelled analysis does not fall back and call onResult with a
                // stale draft.
                throw e
            } catch (e: Exception) {
                // 兜底捕获，如果 AI 解析异常，就回退本地解析结果不阻断交互
                onResult(memoToTaskUseCase.parseDraft(memo))
            } finally {
                _isAiAnalyzing.value = false
            }
        }
    }

    /**
     * 执行一键转为待办任务操作
     * @param draftDescription 用户编辑后的详细描述，为空时使用解析结果
     */
    fun convertMemoToTodo(
        memo: MemoDto,
        title: String,
        priority: Int,
        dueDate: String?,
        draftDescription: String? = null,
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) {
        if (_isLoading.value) return
        viewModelScope.launch {
            _isLoading.value = true
            try {
                // 将之前可能经过人工选择干预的草稿板带回底层计算引擎
                val currentDraft = memoToTaskUseCase.parseDraft(memo)
                val finalDraft = currentDraft.copy(
                    title = title.ifBlank { currentDraft.title },
                    description = draftDescription ?: currentDraft.description, // 优先使用传入的描述
                    priority = priority,
                    dueDate = dueDate
                )
                val result = memoToTaskUseCase.execute(finalDraft)
                if (result.isSuccess) {
                    onSuccess()
                } else {
                    onError(result.exceptionOrNull()?.localizedMessage ?: "转换失败")
                }
            } finally {
                _isLoading.value = false
            }
        }
    }
    
    fun clearError() { _errorMessage.value = null }

    /** Pushes local drafts (and staged photos) to the server and drains the sync queue. */
    private suspend fun syncMemosAfterCreate() {
        repository.syncLocalMemosToCloud()
    }

}

/*
 * Pure helpers for the memo editor. Two of them decide between auto-detected and user-picked
 * weather strings. The others delete camera photo files in a directory by comparing file names
 * with the last path segment of URI strings, keeping active ones or removing submitted ones.
 */
/**
 * Keeps the current selection once the user has touched the weather or when auto-detection
 * returned blank. Otherwise the new auto value replaces it.
 */
fun resolveDiaryWeatherState(
    currentSelected: String,
    incomingAutoWeather: String,
    weatherManuallyTouched: Boolean
): String = if (weatherManuallyTouched || incomingAutoWeather.isBlank()) currentSelected else incomingAutoWeather

/**
 * Replaces only the text after the first " · ", so "Mon · Sunny" with "Rain" gives "Mon · Rain".
 * Without a separator the manual item stands alone.
 */
fun applyManualWeatherSelection(
    currentWeather: String,
    manualItem: String
): String = if (currentWeather.contains(" · ")) {
    "${currentWeather.substringBefore(" · ")} · $manualItem"
} else {
    manualItem
}

fun extractUriFileName(uriString: String): String? {
    return uriString
        .substringBefore('?')
        .substringBefore('#')
        .substringAfterLast('/')
        .takeIf { it.isNotBlank() }
}

fun cleanupUnusedCameraPhotos(cameraDir: File, activeUriStrings: Set<String>) {
    if (!cameraDir.exists() || !cameraDir.isDirectory) return
    
    // Matching is by bare file name, so an active URI pointing anywhere protects a same-named file
    // in this directory.
    val activeFileNames = activeUriStrings.mapNotNull(::extractUriFileName).toSet()
    
    try {
        cameraDir.listFiles()?.forEach { file ->
            if (file.isFile && file.name !in activeFileNames) {
                file.delete()
            }
        }
    } catch (e: Exception) {
        // Ignore failures during automatic cleanup
    }
}

fun deleteSubmittedCameraPhotos(cameraDir: File, submittedUriStrings: List<String>) {
    if (!cameraDir.exists() || !cameraDir.isDirectory) return

    val submittedFileNames = submittedUriStrings.mapNotNull(::extractUriFileName).toSet()
    // With no names to match, nothing could be deleted, so the directory is not listed.
    if (submittedFileNames.isEmpty()) return

    try {
        cameraDir.listFiles()?.forEach { file ->
            if (file.isFile && file.name in submittedFileNames) {
                file.delete()
            }
        }
    } catch (e: Exception) {
        // Ignore failures during cleanup
    }
}
