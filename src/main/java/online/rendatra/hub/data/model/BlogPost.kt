/*
 * Blog entry summary; cover, permalink and publish time may be null.
 */
package online.rendatra.hub.data.model

data class BlogPost(
    val id: String,
    val title: String,
    val excerpt: String,
    val coverUrl: String?,
    val permalink: String?,
    val publishTime: String?
)
