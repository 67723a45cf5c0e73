package online.rendatra.hub.ui.todo

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

// 未授予通知权限时, 通过 Snackbar 提示用户的协程体.
internal class NotificationPermissionSnackbar(
    private val snackbarHostState: SnackbarHostState,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        snackbarHostState.showSnackbar("未授予通知权限，待办到期将无法弹出系统提醒")
    }
}
