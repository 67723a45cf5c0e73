/*
 * Holds a notice to publish as a serializable data class, where only title and content must be
 * given and every other field has a default.
 */
package online.rendatra.hub.data.model

import kotlinx.serialization.Serializable

/**
 * The image URL and both version-code bounds are nullable and start as null when the caller gives
 * no value.
 */
@Serializable
data class NoticePublishRequest(
    val title: String,
    val content: String,
    val type: String = "DIALOG",
    val frequency: String = "ONCE",
    val imageUrl: String? = null,
    val actionText: String = "我知道了",
    val actionUrl: String = "",
    val minVersionCode: Int? = null,
    val maxVersionCode: Int? = null,
    val priority: Int = 100
)
