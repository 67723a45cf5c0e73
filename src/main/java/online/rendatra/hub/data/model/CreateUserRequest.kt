/*
 * Serializable request body for creating a user; role defaults to "USER" when the caller omits it.
 */
package online.rendatra.hub.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateUserRequest(val username: String, val password: String, val role: String = "USER")
