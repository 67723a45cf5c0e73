/*
 * Holds the one notice offered to the UI and clears it once the user acts on it or dismisses it. A
 * foreground check fetches the active notice from the repository, guarded by a running-job check
 * and a five-minute throttle. A non-null result is published and recorded as shown with the app
 * version code. Acting or dismissing clears the notice at once, then records the interaction in
 * the background, with a permanent-dismiss flag worked out from frequency and action type.
 */
package online.rendatra.hub.ui.notice

import dagger.hilt.android.lifecycle.HiltViewModel
import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavController
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import online.rendatra.hub.BuildConfig
import online.rendatra.hub.core.datastore.NoticeManager
import online.rendatra.hub.core.util.DeeplinkDispatcher
import online.rendatra.hub.data.model.NoticeActionDto
import online.rendatra.hub.data.model.NoticeDto
import online.rendatra.hub.data.repository.NoticeRepository

@HiltViewModel
class NoticeViewModel @Inject constructor(
    private val noticeRepository: NoticeRepository,
    private val noticeManager: NoticeManager
) : ViewModel() {

    /**
     * Null means there is nothing to show; a new fetch result replaces whatever is held.
     */
    private val _activeNotice = MutableStateFlow<NoticeDto?>(null)
    val activeNotice: StateFlow<NoticeDto?> = _activeNotice.asStateFlow()

    // 节流：距上次成功请求 ≥ 5 分钟才会触发新请求
    private var lastFetchTimestamp: Long = 0L
    /**
     * 300,000 ms is five minutes; compared against the time since lastFetchTimestamp.
     */
    private val THROTTLE_INTERVAL_MS = 300_000L

    // 防重入
    private var fetchNoticeJob: Job? = null

    /**
     * 应用进入前台时检查公告。请求失败时不更新 lastFetchTimestamp。
     */
    fun checkNoticeOnAppForeground(force: Boolean = false) {
        val existingJob = fetchNoticeJob
        // A fetch still running blocks new calls, even when force is true.
        if (existingJob != null && existingJob.isActive) return

        val now = System.currentTimeMillis()
        // Starting at 0, the first call always passes. Example: last fetch at 1,000,000 and now
        // 1,200,000 gives 200,000 < 300,000, so the call is skipped.
        if (!force && now - lastFetchTimestamp < THROTTLE_INTERVAL_MS) return

        fetchNoticeJob = viewModelScope.launch {
            try {
                val notice = noticeRepository.fetchActiveNotice()
                // 仅在请求成功后更新时间戳
                lastFetchTimestamp = System.currentTimeMillis()
                // A null result still counts as success, so the throttle advances and the current
                // notice is left as it is.
                if (notice == null) return@launch

                _activeNotice.value = notice
                // 记录公告已展示
                noticeManager.recordNoticeShown(notice.id, BuildConfig.VERSION_CODE)
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the job, for example when viewModelScope is cleared,
                // is not swallowed by the generic catch below.
                throw e
            } catch (e: Exception) {
                // 失败时不更新时间戳，下次前台时可重试
            }
        }
    }

    fun handleAction(
        context: Context,
        navController: NavController,
        action: NoticeActionDto,
        onSelectTab: (Int) -> Unit
    ) {
        val currentNotice = _activeNotice.value
        // Snapshot first, then clear, so the UI hides the notice at once while the id stays
        // available for recording.
        _activeNotice.value = null

        if (currentNotice != null) {
            viewModelScope.launch {
                noticeManager.recordNoticeInteraction(
                    currentNotice.id,
                    BuildConfig.VERSION_CODE,
                    shouldPersistPermanentDismiss(currentNotice.frequency, action.actionType)
                )
            }
        }

        // With no active notice, nothing is recorded, but the URL is still dispatched; a blank URL
        // only closes the notice.
        if (action.actionUrl.isNotBlank()) {
            DeeplinkDispatcher.dispatch(context, navController, action.actionUrl, onSelectTab)
        }
    }

    fun dismissNotice() {
        val currentNotice = _activeNotice.value
        _activeNotice.value = null
        // A plain dismiss is permanent only for ONCE frequency, matched case-insensitively.
        if (currentNotice != null) {
            viewModelScope.launch {
                noticeManager.recordNoticeInteraction(
                    currentNotice.id,
                    BuildConfig.VERSION_CODE,
                    currentNotice.frequency.equals("ONCE", ignoreCase = true)
                )
            }
        }
    }

    companion object {
        /**
         * True if either check matches, ignoring case. Example: frequency "weekly" with action
         * "dismiss_permanent" gives true, and a non-ONCE frequency with any other action gives
         * false.
         */
        internal fun shouldPersistPermanentDismiss(frequency: String, actionType: String): Boolean {
            return actionType.equals("DISMISS_PERMANENT", ignoreCase = true) ||
                frequency.equals("ONCE", ignoreCase = true)
        }
    }
}
