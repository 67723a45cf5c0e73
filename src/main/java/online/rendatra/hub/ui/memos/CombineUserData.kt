/*
 * Groups login state with the user's name, id and role into one UserIdentityData.
 */
package online.rendatra.hub.ui.memos

internal suspend fun combineUserData(
    isLoggedIn: Boolean,
    username: String?,
    userId: String?,
    role: String?
) = UserIdentityData(isLoggedIn, username, userId, role)
