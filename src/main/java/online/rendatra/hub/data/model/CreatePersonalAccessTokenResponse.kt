/*
 * Serializable response to creating a personal access token; both fields may be absent when
 * decoding and fall back to their defaults.
 */
package online.rendatra.hub.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CreatePersonalAccessTokenResponse(
    val personalAccessToken: PersonalAccessTokenDto? = null,
    val token: String = "",
)
