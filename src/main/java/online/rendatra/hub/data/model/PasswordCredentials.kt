/*
 * Serializable username and password pair; both fields are required when decoding.
 */
package online.rendatra.hub.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PasswordCredentials(
    val username: String,
    val password: String
)
