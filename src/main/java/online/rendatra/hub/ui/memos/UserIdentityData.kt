/*
 * Holder pairing login status with a nullable username and user id and a role.
 */
package online.rendatra.hub.ui.memos

internal data class UserIdentityData(
    val isLoggedIn: Boolean,
    val username: String?,
    val userId: String?,
    val role: String?
)
