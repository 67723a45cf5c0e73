/*
 * Serializable request body for creating a personal access token; description and expiry days both
 * have defaults.
 */
package online.rendatra.hub.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CreatePersonalAccessTokenRequest(
    val description: String = "ExampleHub Mobile Client",
    val expiresInDays: Int = 0,
)
