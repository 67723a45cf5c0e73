/*
 * Holds one feedback report, with optional app, device and client details, as a serializable
 * value.
 */
package online.rendatra.hub.data.model

import kotlinx.serialization.Serializable

/**
 * Callers must supply only type, title and content; severity defaults to medium and every other
 * field to null.
 */
@Serializable
data class FeedbackRequest(
    val type: String,
    val severity: String = "medium",
    val title: String,
    val content: String,
    val repro: String? = null,
    val contact: String? = null,
    val appVersion: String? = null,
    val versionCode: Int? = null,
    val android: String? = null,
    val device: String? = null,
    val tab: String? = null,
    val clientId: String? = null,
    val clientTime: String? = null,
    val clientSyncKey: String? = null,
)
