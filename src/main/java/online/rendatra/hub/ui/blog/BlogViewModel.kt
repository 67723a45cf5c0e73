/*
 * Drives the blog post list screen. It mirrors the repository's cached posts into a state flow,
 * fetches the first page when created or refreshed, and appends later pages on demand. loadPosts
 * raises an epoch counter and cancels in-flight jobs, so any page result tied to an older epoch is
 * dropped. Failures keep an existing list where possible and are also sent as one-shot messages
 * through a shared flow.
 */
package online.rendatra.hub.ui.blog

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import online.rendatra.hub.data.repository.BlogRepository

/**
 * 博客文章页的状态管理 ViewModel。
 *
 * 负责两件事：
 * - 暴露给界面的 [BlogUiState]
 * - 给列表页状态和“加载更多分页”加版本号，避免下拉刷新打断分页时旧请求回写状态
 */
@HiltViewModel
class BlogViewModel @Inject constructor(
    private val repository: BlogRepository
) : ViewModel() {

    companion object {
        private const val PAGE_SIZE = 15
    }

    private val _uiState = MutableStateFlow<BlogUiState>(BlogUiState.Loading)
    val uiState: StateFlow<BlogUiState> = _uiState.asStateFlow()

    /**
     * With no replay, messages emitted while nothing collects are lost. The single buffer slot
     * lets one emit return without waiting on a slow collector.
     */
    private val _errorEvent = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val errorEvent: SharedFlow<String> = _errorEvent.asSharedFlow()

    /**
     * Only loadPosts raises this. Each request captures it and ignores its result if the value has
     * changed since.
     */
    private var refreshEpoch: Long = 0L
    private var loadPostsJob: Job? = null
    private var loadMoreJob: Job? = null
    /**
     * The last page merged into the state. A successful first-page load resets it to 1.
     */
    private var currentPage: Int = 1

    init {
        // 监听本地缓存的文章，一有更新就同步到 UI
        viewModelScope.launch {
            repository.localPostsFlow.collect { localPosts ->
                val currentState = _uiState.value
                // An empty cache leaves Loading or Error untouched, but it does empty an existing
                // Success list.
                if (localPosts.isNotEmpty() || currentState is BlogUiState.Success) {
                    // Beyond page 1, a non-empty cache smaller than the shown list is skipped so
                    // appended pages are not cut back. For example, with 30 posts shown at page 2,
                    // a cache of 15 is ignored.
                    if (currentState is BlogUiState.Success && currentPage > 1 && currentState.posts.size > localPosts.size) {
                        if (localPosts.isNotEmpty()) return@collect
                    }
                    // Existing flags are kept. hasMore is guessed from the cache size only when no
                    // list was shown yet, so 15 cached posts gives true.
                    _uiState.value = BlogUiState.Success(
                        posts = localPosts,
                        isRefreshing = (currentState as? BlogUiState.Success)?.isRefreshing ?: false,
                        isLoadingMore = (currentState as? BlogUiState.Success)?.isLoadingMore ?: false,
                        hasMore = (currentState as? BlogUiState.Success)?.hasMore ?: (localPosts.size >= PAGE_SIZE)
                    )
                }
            }
        }
        loadPosts()
    }

    fun loadPosts(isPullRefresh: Boolean = false) {
        // Pagination is cancelled first so a late page-2 result cannot append onto the new first
        // page.
        loadMoreJob?.cancel()
        loadMoreJob = null

        loadPostsJob?.cancel()
        // The value is raised before launching, so the previous job and any pending load-more
        // request fail the epoch check.
        val requestId = ++refreshEpoch
        loadPostsJob = viewModelScope.launch {
            // A pull refresh keeps the list and shows the indicator. A plain load shows Loading
            // only when no list is displayed.
            if (isPullRefresh) {
                (_uiState.value as? BlogUiState.Success)?.let { currentState ->
                    _uiState.value = currentState.copy(isRefreshing = true, isLoadingMore = false)
                }
            } else if (_uiState.value !is BlogUiState.Success) {
                _uiState.value = BlogUiState.Loading
            }

            val result = repository.getPostsPage(page = 1, size = PAGE_SIZE)
            result
                .onSuccess { page ->
                    if (requestId != refreshEpoch) return@launch
                    currentPage = 1
                    _uiState.value = BlogUiState.Success(
                        posts = page.posts,
                        isRefreshing = false,
                        isLoadingMore = false,
                        hasMore = page.hasMore
                    )
                }
                .onFailure { error ->
                    if (requestId != refreshEpoch) return@launch
                    // On failure an existing list stays visible and only the refresh flag is
                    // cleared. With no list, the screen switches to Error.
                    val currentState = _uiState.value as? BlogUiState.Success
                    if (currentState != null) {
                        _uiState.value = currentState.copy(isRefreshing = false)
                    } else {
                        _uiState.value = BlogUiState.Error(error.localizedMessage ?: "加载博客文章失败")
                    }
                    _errorEvent.emit("博客刷新失败: ${error.localizedMessage ?: "网络不可用"}")
                }
        }
    }

    fun loadMorePosts() {
        val currentState = _uiState.value as? BlogUiState.Success ?: return
        if (currentState.isRefreshing || currentState.isLoadingMore || !currentState.hasMore) {
            return
        }

        // The epoch is read, not raised, so a refresh started later invalidates this request.
        val requestId = refreshEpoch
        val nextPage = currentPage + 1
        _uiState.value = currentState.copy(isLoadingMore = true)

        loadMoreJob = viewModelScope.launch {
            val result = repository.getPostsPage(page = nextPage, size = PAGE_SIZE)
            result
                .onSuccess { page ->
                    if (requestId != refreshEpoch) return@launch

                    currentPage = nextPage
                    // The state is read again because the cache collector may have replaced it. If
                    // it is no longer Success, the snapshot taken before launch is used.
                    val latestState = _uiState.value as? BlogUiState.Success ?: currentState
                    // distinctBy keeps the first copy of each id, so posts repeated across pages
                    // appear once.
                    val mergedPosts = (latestState.posts + page.posts).distinctBy { it.id }
                    _uiState.value = latestState.copy(
                        posts = mergedPosts,
                        isLoadingMore = false,
                        hasMore = page.hasMore
                    )
                }
                .onFailure { error ->
                    if (requestId != refreshEpoch) return@launch

                    // If the state is no longer Success, only the error message is sent.
                    val latestState = _uiState.value as? BlogUiState.Success
                    if (latestState != null) {
                        _uiState.value = latestState.copy(
                            isLoadingMore = false
                        )
                    }
                    _errorEvent.emit("加载更多文章失败: ${error.localizedMessage ?: "网络不可用"}")
                }
        }
    }
}
