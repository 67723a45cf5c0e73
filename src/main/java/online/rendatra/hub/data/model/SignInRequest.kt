/*
 * Serializable sign-in body that wraps one PasswordCredentials value under the key
 * passwordCredentials.
 */
package online.rendatra.hub.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SignInRequest(
    val passwordCredentials: PasswordCredentials
)
