/*
 * Drives a to-do screen by merging two sources into one UI state. A long-lived collector of the
 * repository's local to-do flow renders sorted lists, and a cancellable remote refresh clears the
 * refreshing flag or falls back to Loading or Error. Weather text comes from the weather provider,
 * and the local list, pending-sync count and dead-letter count are exposed as lazily shared
 * StateFlows. Each user action launches in viewModelScope and reports failure through a one-event
 * error flow. Construction starts the local collector, then a non-pull refresh and a weather load.
 */
package online.rendatra.hub.ui.todo

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import online.rendatra.hub.data.model.TodoItem
import online.rendatra.hub.data.model.sortedForDisplay
import online.rendatra.hub.data.repository.TodoRepository
import online.rendatra.hub.data.repository.WeatherProvider
import online.rendatra.hub.data.repository.WeatherRepository

@HiltViewModel
class TodoViewModel(
    private val repository: TodoRepository,
    private val weatherRepository: WeatherProvider
) : ViewModel() {

    private val _uiState = MutableStateFlow<TodoUiState>(TodoUiState.Loading)
    val uiState: StateFlow<TodoUiState> = _uiState.asStateFlow()

    /**
     * With one extra buffer slot and no replay, an event emitted while nobody collects is dropped,
     * and a second emit waits only if a collector is still holding the first.
     */
    private val _errorEvent = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val errorEvent: SharedFlow<String> = _errorEvent.asSharedFlow()

    /**
     * Computed once when the view model is built.
     */
    val todayDate: String = weatherRepository.getFormattedTodayDate()
    /**
     * Stays empty until the first loadWeather call completes.
     */
    private val _weatherState = MutableStateFlow("")
    val weatherState: StateFlow<String> = _weatherState.asStateFlow()

    /**
     * WhileSubscribed(5000) keeps the upstream active for five seconds after the last subscriber
     * leaves, and emptyList is shown until the first emission.
     */
    val localTodos: StateFlow<List<TodoItem>> = repository.localTodosFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val pendingSyncCount: StateFlow<Int> = repository.pendingSyncCountFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    val deadLetterCount: StateFlow<Int> = repository.deadLetterCountFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    private var refreshJob: Job? = null

    /**
     * Hilt injects the concrete WeatherRepository, which is passed on as a WeatherProvider so the
     * primary constructor accepts any provider.
     */
    @Inject
    constructor(
        repository: TodoRepository,
        weatherRepository: WeatherRepository
    ) : this(
        repository = repository,
        weatherRepository = weatherRepository as WeatherProvider
    )

    init {
        // 第一路数据源：观察本地待办 Flow，只要数据变动立即渲染到 UI 上
        viewModelScope.launch {
            // This is a separate subscription from the shared localTodos above.
            repository.localTodosFlow.collect { todos ->
                val currentState = _uiState.value
                // An empty list arriving during Loading or Error is ignored, so an empty cache
                // does not replace the spinner before the remote fetch. Once a list is shown, an
                // empty list is rendered, for example after the last item is deleted.
                if (todos.isNotEmpty() || currentState is TodoUiState.Success) {
                    val isRefreshingCache = (currentState as? TodoUiState.Success)?.isRefreshing ?: false
                    // 按展示规则排序后更新列表，保留当前的刷新状态
                    _uiState.value = TodoUiState.Success(todos.sortedForDisplay(), isRefreshingCache)
                }
            }
        }

        // 第二路控制源：启动时异步拉取远程待办与天气，不阻断主线程
        refreshTodos(isPullRefresh = false)
        loadWeather(forceRefresh = false)
    }

    // 人工重试死信
    fun retryDeadLetters() {
        viewModelScope.launch {
            repository.retryDeadLetters()
        }
    }

    // 放弃死信
    fun clearDeadLetters() {
        viewModelScope.launch {
            repository.clearDeadLetters()
        }
    }

    /**
     * Each call launches its own coroutine with no cancellation, so with overlapping calls the
     * last one to finish sets the text.
     */
    fun loadWeather(forceRefresh: Boolean = false) {
        viewModelScope.launch {
            val weather = weatherRepository.fetchCurrentWeather(forceRefresh)
            _weatherState.value = weather
        }
    }

    /**
     * 双轨刷新调度：
     * 1. 从 Vikunja 拉取远程待办，拉取失败时保留已有的 Success 状态，页面仍然可读。
     * 2. 下拉刷新：直接将现有 Success 状态标记为“正在刷新”，不清空当前列表。
     */
    fun refreshTodos(isPullRefresh: Boolean = false) {
        // Only the newest refresh is kept, so an older one cannot reset the refreshing flag after
        // a newer one has started.
        refreshJob?.cancel()
        refreshJob = viewModelScope.launch {
            // 状态转换控制
            if (!isPullRefresh) {
                // A non-pull refresh keeps a visible list and shows Loading only when coming from
                // Loading or Error.
                if (_uiState.value !is TodoUiState.Success) {
                    _uiState.value = TodoUiState.Loading
                }
            } else {
                val currentState = _uiState.value
                if (currentState is TodoUiState.Success) {
                    _uiState.value = currentState.copy(isRefreshing = true)
                }
                // The missing-credentials warning does not stop the fetch below.
                if (!repository.hasVikunjaCredentials()) {
                    _errorEvent.emit("未配置 Vikunja Token，当前仅展示本地待办，多端无法同步")
                }
            }

            // 发起网络拉取
            repository.fetchAllTasksFromVikunja()
                .onSuccess { remoteList ->
                    // 本地 Flow 的第一路数据源会自动响应，这里标记停止刷新圈即可
                    val currentState = _uiState.value
                    if (currentState is TodoUiState.Success) {
                        _uiState.value = currentState.copy(isRefreshing = false)
                    } else {
                        // This applies when no list has been shown yet, for example an empty cache
                        // and three remote items give Success with those three sorted and not
                        // refreshing.
                        _uiState.value = TodoUiState.Success(remoteList.sortedForDisplay(), false)
                    }
                }
                .onFailure { err ->
                    // 拉取失败时：保持当前的 Success 状态并移除刷新圈，再发出错误事件
                    val currentState = _uiState.value
                    if (currentState is TodoUiState.Success) {
                        _uiState.value = currentState.copy(isRefreshing = false)
                    } else {
                        // Error replaces the state only when there is no list to keep.
                        _uiState.value = TodoUiState.Error(err.localizedMessage ?: "加载待办失败")
                    }
                    // Emitted in both branches, so a failed pull refresh with a list still on
                    // screen raises a message.
                    _errorEvent.emit("待办同步异常: ${err.localizedMessage ?: "网络不可用"}")
                }
        }
    }

    /**
     * 快速加载：下拉刷新时同时强制刷新天气，然后刷新待办
     */
    fun loadTodosFast(isPullRefresh: Boolean = false) {
        // Weather bypasses its cache only on pull refresh.
        if (isPullRefresh) {
            loadWeather(forceRefresh = true)
        }
        refreshTodos(isPullRefresh = isPullRefresh)
    }

    /**
     * 切换任务完成状态，失败时发出错误事件。
     */
    fun toggleTodo(item: TodoItem) {
        viewModelScope.launch {
            repository.toggleTaskDone(item)
                .onFailure {
                    _errorEvent.emit("更新状态失败，请重试: ${it.localizedMessage ?: "本地写入异常"}")
                }
        }
    }

    /**
     * 新建待办
     */
    fun addNewTask(title: String, description: String = "", priority: Int = 0, dueDate: String? = null, isUrgent: Boolean = false, onResult: ((Boolean) -> Unit)? = null) {
        // onResult fires exactly once per call, and on failure it fires before the error event.
        viewModelScope.launch {
            repository.createTask(title, description, priority, dueDate, isUrgent)
                .onSuccess {
                    onResult?.invoke(true)
                }
                .onFailure {
                    onResult?.invoke(false)
                    _errorEvent.emit("创建待办失败: ${it.localizedMessage ?: "网络中断"}")
                }
        }
    }

    /**
     * 修改任务
     */
    fun updateTask(task: TodoItem, title: String, description: String = "", priority: Int = 0, dueDate: String? = null, isUrgent: Boolean = false, onResult: ((Boolean) -> Unit)? = null) {
        viewModelScope.launch {
            repository.updateTask(task, title, description, priority, dueDate, isUrgent)
                .onSuccess {
                    onResult?.invoke(true)
                }
                .onFailure {
                    onResult?.invoke(false)
                    _errorEvent.emit("修改待办失败，未能写入本地: ${it.localizedMessage ?: "请检查输入并重试"}")
                }
        }
    }

    /**
     * 删除任务，失败时发出错误事件。
     */
    fun deleteTask(item: TodoItem) {
        viewModelScope.launch {
            repository.deleteTask(item)
                .onFailure {
                    _errorEvent.emit("删除任务失败，请重试: ${it.localizedMessage ?: "本地操作异常"}")
                }
        }
    }

    // 按 id 删除：优先从当前列表查找，找不到时用仅含 id 的占位项删除
    fun deleteTask(id: Long) {
        // The search covers only the list in a Success state, so during Loading or Error the id
        // always goes through the placeholder path.
        val currentItems = (_uiState.value as? TodoUiState.Success)?.todos
        val itemToDelete = currentItems?.find { it.id == id }
        if (itemToDelete != null) {
            deleteTask(itemToDelete)
        } else {
            viewModelScope.launch {
                // The placeholder carries only the id and an empty title; a failure emits the same
                // error event as deleteTask(item).
                repository.deleteTask(TodoItem(id, ""))
                    .onFailure {
                        _errorEvent.emit("删除任务失败，请重试: ${it.localizedMessage ?: "本地操作异常"}")
                    }
            }
        }
    }
}
