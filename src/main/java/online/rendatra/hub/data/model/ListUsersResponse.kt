/*
 * Decoded page of users; missing fields decode as no users and a null page token.
 */
package online.rendatra.hub.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ListUsersResponse(
    val users: List<UserDto> = emptyList(),
    val nextPageToken: String? = null,
)
