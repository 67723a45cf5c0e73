package online.rendatra.hub.ui.todo

import online.rendatra.hub.data.model.TodoItem

/**
 * Three explicit states:
 *  - Loading: fetch in progress.
 *  - Success: list is renderable; [isRefreshing] is true while a refresh is running.
 *  - Error: loading failed, with a message.
 */
sealed interface TodoUiState {
    data object Loading : TodoUiState

    /**
     * A refresh keeps the current list visible by setting isRefreshing instead of dropping back to
     * Loading.
     */
    data class Success(
        val todos: List<TodoItem>,
        val isRefreshing: Boolean = false,
    ) : TodoUiState

    /**
     * Carries no list, so whatever was shown before is not kept in this state.
     */
    data class Error(val message: String) : TodoUiState
}
