package online.rendatra.hub.ui.settings

/**
 * Default is unchecked; isSuccess stays null until a check finishes, so message is empty then.
 */
data class ServicePingResult(
    val isChecking: Boolean = false,
    val isSuccess: Boolean? = null, // null: 尚未检查, true: 成功, false: 失败
    val message: String = ""
)
