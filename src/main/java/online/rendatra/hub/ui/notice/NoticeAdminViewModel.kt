/*
 * Backs an admin screen that composes, publishes and clears in-app notices. The form is a set of
 * public MutableStateFlows. They are filled by hand, from a preset, or from a notice already
 * online. publishNotice trims and validates the form, builds a NoticePublishRequest and sends it
 * with the admin token's latest value; clearOnlineNotices takes the same token path. Neither
 * starts while the other is in flight, and each re-fetches the online config after success. The
 * config is also loaded at construction and after a token is saved.
 */
package online.rendatra.hub.ui.notice

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import online.rendatra.hub.core.datastore.TokenManager
import online.rendatra.hub.data.model.NoticeConfigResponse
import online.rendatra.hub.data.model.NoticeDto
import online.rendatra.hub.data.model.NoticePublishRequest
import online.rendatra.hub.data.repository.NoticeRepository

@HiltViewModel
class NoticeAdminViewModel @Inject constructor(
    private val noticeRepository: NoticeRepository,
    private val tokenManager: TokenManager
) : ViewModel() {

    // 预设模板
    val presets = listOf(
        NoticePreset(
            id = "upgrade",
            icon = "",
            name = "版本升级",
            desc = "新版亮点、升级导流",
            title = "版本升级通告",
            content = "新版本现已正式推送：\n- 随手日记启用永久凭据 (PAT)，避免重复登录\n- 优化实时天气显示与待办看板性能\n\n可前往设置界面检查更新。",
            actionText = "前往设置",
            actionUrl = "hub://tab/settings",
            type = "DIALOG",
            frequency = "ONCE_PER_VERSION"
        ),
        NoticePreset(
            id = "maintenance",
            icon = "",
            name = "服务维护",
            desc = "临时停机/降级通告",
            title = "服务维护通告",
            content = "为提供更稳定的云端体验，服务器将于今晚 02:00 ~ 03:00 进行基础设施维护。\n\n维护期间日记同步及博客阅读可能短暂闪断，维护完成后自动恢复。",
            actionText = "知道了",
            actionUrl = "",
            type = "DIALOG",
            frequency = "ALWAYS"
        ),
        NoticePreset(
            id = "incident",
            icon = "",
            name = "突发故障",
            desc = "已知异常说明",
            title = "服务同步异常说明",
            content = "目前监测到部分网络下随手日记附件加载缓慢，正在排查优化中。\n\n本地数据已完整缓存，不会丢失。",
            actionText = "查看诊断",
            actionUrl = "hub://tab/settings",
            type = "BANNER",
            frequency = "ONCE_PER_DAY"
        ),
        NoticePreset(
            id = "feature",
            icon = "",
            name = "功能上线",
            desc = "随手日记 PAT 升级导流",
            title = "随手日记免登升级通知",
            content = "新版已全面启用永久凭据 (PAT) 机制：\n- 彻底解决旧版会话过期问题\n- 重新登录一次即可永久保持在线状态\n\n如遇问题可在「设置 - 服务状态与诊断」中查看连接状态。",
            actionText = "前往日记页",
            actionUrl = "hub://tab/memos",
            type = "DIALOG",
            frequency = "ONCE"
        )
    )

    // Form states
    val title = MutableStateFlow("随手日记免登升级通知")
    val content = MutableStateFlow("亲爱的用户：\n\n新版已全面启用**永久凭据 (PAT)** 机制！\n- 彻底解决旧版会话过期问题\n- 重新登录一次即可永久保持在线状态\n\n如遇问题可在「设置 - 服务诊断」中查看连接状态。")
    val type = MutableStateFlow("DIALOG") // BANNER / DIALOG
    val frequency = MutableStateFlow("ONCE") // ALWAYS / ONCE_PER_VERSION / ONCE_PER_DAY / ONCE

    /**
     * Kept as text; a blank value is sent as null when publishing.
     */
    val imageUrl = MutableStateFlow("")

    // Action config
    val actionText = MutableStateFlow("前往日记页")
    val actionUrl = MutableStateFlow("hub://tab/memos")

    // Target filters & priority
    val minVersionCode = MutableStateFlow("")
    /**
     * Both version bounds stay as raw text so the field can hold partial input; publishNotice
     * parses them, and blank means no bound.
     */
    val maxVersionCode = MutableStateFlow("")
    /**
     * Text field value; publishNotice falls back to 100 when it is blank.
     */
    val priority = MutableStateFlow("100")

    // Online Status
    private val _onlineConfig = MutableStateFlow<NoticeConfigResponse?>(null)
    val onlineConfig = _onlineConfig.asStateFlow()

    private val _isLoadingOnline = MutableStateFlow(false)
    val isLoadingOnline = _isLoadingOnline.asStateFlow()

    private val _isPublishing = MutableStateFlow(false)
    val isPublishing = _isPublishing.asStateFlow()

    private val _isClearing = MutableStateFlow(false)
    val isClearing = _isClearing.asStateFlow()

    /**
     * Remembers the latest refresh so a new one can cancel it, stopping an older, slower response
     * from overwriting a newer config.
     */
    private var refreshOnlineJob: Job? = null

    // Admin Token, fetched from TokenManager
    val adminToken = tokenManager.noticeAdminTokenFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, "")

    init {
        refreshOnlineStatus()
    }

    fun updateTitle(v: String) { title.value = v }
    fun updateContent(v: String) { content.value = v }
    fun updateType(v: String) { type.value = v }
    fun updateFrequency(v: String) { frequency.value = v }
    fun updateImageUrl(v: String) { imageUrl.value = v }
    fun updateActionText(v: String) { actionText.value = v }
    fun updateActionUrl(v: String) { actionUrl.value = v }
    fun updateMinVersionCode(v: String) { minVersionCode.value = v }
    fun updateMaxVersionCode(v: String) { maxVersionCode.value = v }
    fun updatePriority(v: String) { priority.value = v }

    /**
     * Insert standard Markdown statements to content text field
     */
    fun appendMarkdown(tag: String) {
        // An unknown tag returns the content unchanged; e.g. "BOLD" on "Hi" gives "Hi **…** " with
        // a space on each side.
        val current = content.value
        val appended = when (tag) {
            "H3" -> "$current\n\n### 小标题\n"
            "BOLD" -> "$current **强调文字** "
            "LIST" -> "$current\n- 列表要点 1\n- 列表要点 2"
            "CODE" -> "$current `代码片段`"
            "LINK" -> "$current [链接文案](https://...)"
            else -> current
        }
        content.value = appended
    }

    /**
     * Image URL, version bounds and priority are not touched, so they keep whatever the form held
     * before.
     */
    fun applyPreset(preset: NoticePreset) {
        title.value = preset.title
        content.value = preset.content
        actionText.value = preset.actionText
        actionUrl.value = preset.actionUrl
        type.value = preset.type
        frequency.value = preset.frequency
    }

    fun loadOnlineNoticeToForm(notice: NoticeDto) {
        title.value = notice.title
        content.value = notice.content
        type.value = notice.type
        frequency.value = notice.frequency
        imageUrl.value = notice.imageUrl ?: ""
        
        // Takes the first action marked primary, else the first action; with no actions the
        // default text and an empty URL are used.
        val primaryAction = notice.actions.find { it.isPrimary } ?: notice.actions.firstOrNull()
        actionText.value = primaryAction?.text ?: "我知道了"
        actionUrl.value = primaryAction?.actionUrl ?: ""

        // A missing filter or bound becomes an empty string, which publishNotice reads as no
        // bound.
        minVersionCode.value = notice.filter?.minVersionCode?.toString() ?: ""
        maxVersionCode.value = notice.filter?.maxVersionCode?.toString() ?: ""
        priority.value = notice.priority.toString()
    }

    fun refreshOnlineStatus() {
        refreshOnlineJob?.cancel()
        refreshOnlineJob = viewModelScope.launch {
            _isLoadingOnline.value = true
            try {
                // On failure the previous config stays in place, and no error reaches the UI.
                noticeRepository.fetchOnlineNoticeConfig().onSuccess { config ->
                    _onlineConfig.value = config
                }.onFailure {
                    // load failure is ignored
                }
            } finally {
                // In finally so the loading flag is cleared even when the job fails or is
                // cancelled.
                _isLoadingOnline.value = false
            }
        }
    }

    fun publishNotice(onSuccess: (String) -> Unit, onError: (String) -> Unit) {
        // Silently ignores the call while a publish or clear is running, so repeated taps send
        // only one request.
        if (_isPublishing.value || _isClearing.value) return

        val tTitle = title.value.trim()
        val tContent = content.value.trim()

        if (tTitle.isBlank()) {
            onError("请输入公告标题")
            return
        }
        // Length is counted in UTF-16 chars, so one emoji can count as two.
        if (tTitle.length > 40) {
            onError("公告标题不能超过 40 个字符（当前 ${tTitle.length} 字）")
            return
        }
        if (tContent.isBlank()) {
            onError("请输入公告正文内容")
            return
        }

        // Blank input gives null (no bound); non-numeric input like "abc" also gives null, and the
        // check below tells these apart by re-testing emptiness.
        val minVer = minVersionCode.value.trim().let { if (it.isNotEmpty()) it.toIntOrNull() else null }
        if (minVersionCode.value.trim().isNotEmpty() && minVer == null) {
            onError("最小版本号必须为数字")
            return
        }
        val maxVer = maxVersionCode.value.trim().let { if (it.isNotEmpty()) it.toIntOrNull() else null }
        if (maxVersionCode.value.trim().isNotEmpty() && maxVer == null) {
            onError("最大版本号必须为数字")
            return
        }
        // Blank gives 100, " 50 " gives 50, and "x" gives null, which the next check rejects.
        val prio = priority.value.trim().let { if (it.isNotEmpty()) it.toIntOrNull() else 100 }
        if (priority.value.trim().isNotEmpty() && prio == null) {
            onError("权重优先级必须为数字")
            return
        }

        // A blank image URL is sent as null and blank action text as the default label, while the
        // action URL is sent as an empty string.
        val request = NoticePublishRequest(
            title = tTitle,
            content = tContent,
            type = type.value,
            frequency = frequency.value,
            imageUrl = imageUrl.value.trim().ifBlank { null },
            actionText = actionText.value.trim().ifBlank { "我知道了" },
            actionUrl = actionUrl.value.trim(),
            minVersionCode = minVer,
            maxVersionCode = maxVer,
            priority = prio ?: 100
        )

        viewModelScope.launch {
            _isPublishing.value = true
            try {
                // The token is read from the state flow at this moment, so it is whatever value
                // was last collected from TokenManager.
                noticeRepository.publishNotice(request, adminToken.value).onSuccess { msg ->
                    _isPublishing.value = false
                    onSuccess(msg)
                    // Re-fetches so the online status reflects the notice just published.
                    refreshOnlineStatus()
                }.onFailure { err ->
                    _isPublishing.value = false
                    onError(err.message ?: "发布失败")
                }
            } finally {
                // Also clears the flag if the coroutine is cancelled or a callback throws.
                _isPublishing.value = false
            }
        }
    }

    fun clearOnlineNotices(onSuccess: (String) -> Unit, onError: (String) -> Unit) {
        // Mirrors the guard in publishNotice, so at most one write request runs at a time.
        if (_isClearing.value || _isPublishing.value) return
        viewModelScope.launch {
            _isClearing.value = true
            try {
                // Uses the same token source as publishing; the result's message goes to
                // onSuccess, or the error message with a fallback goes to onError.
                noticeRepository.clearOnlineNotices(adminToken.value).onSuccess { msg ->
                    _isClearing.value = false
                    onSuccess(msg)
                    refreshOnlineStatus()
                }.onFailure { err ->
                    _isClearing.value = false
                    onError(err.message ?: "下线失败")
                }
            } finally {
                _isClearing.value = false
            }
        }
    }

    fun saveAdminToken(newToken: String, onSaved: () -> Unit) {
        viewModelScope.launch {
            // Runs in order inside one coroutine: the token is stored, then onSaved fires, then
            // the config is reloaded.
            tokenManager.saveNoticeAdminToken(newToken)
            onSaved()
            refreshOnlineStatus()
        }
    }
}
