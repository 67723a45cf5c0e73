/*
 * Decoded sign-in reply; every field has a default, so absent keys still deserialize.
 */
package online.rendatra.hub.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SignInResponse(
    val user: UserDto? = null,
    val accessToken: String = "",
    val accessTokenExpiresAt: String? = null
)
