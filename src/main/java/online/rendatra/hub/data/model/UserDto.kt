package online.rendatra.hub.data.model

import kotlinx.serialization.Serializable

/**
 * 用户信息数据模型
 */
@Serializable
data class UserDto(
    val name: String = "",
    val username: String = "",
    val role: String = "USER",
    val email: String? = null,
    val nickname: String? = null,
    val displayName: String? = null,
    val avatarUrl: String? = null
) {
    /**
     * 获取有效的显示名称，优先级：nickname > displayName > username > name的ID部分
     */
    val effectiveDisplayName: String
        get() = nickname?.takeIf { it.isNotBlank() }
            ?: displayName?.takeIf { it.isNotBlank() }
            ?: username.ifBlank { name.substringAfter("users/") }
}
