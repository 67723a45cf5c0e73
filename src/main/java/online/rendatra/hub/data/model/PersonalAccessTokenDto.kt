/*
 * Serializable token record whose fields default to empty or null when missing.
 */
package online.rendatra.hub.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PersonalAccessTokenDto(
    val name: String = "",
    val description: String = "",
    val createdAt: String? = null,
    val expiresAt: String? = null
)
