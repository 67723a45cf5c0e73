/*
 * Serializable record of one released version; defaults let entries with missing fields still
 * decode.
 */
package online.rendatra.hub.data.model

import kotlinx.serialization.Serializable

@Serializable
data class VersionHistoryItem(
    val versionCode: Int = 0,
    val versionName: String = "",
    val changelog: String = "",
    val publishTime: String = ""
)
