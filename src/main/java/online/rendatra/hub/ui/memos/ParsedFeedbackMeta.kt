/*
 * Feedback details made of a required title and description plus optional type, severity, device,
 * Android, version, repro and contact values.
 */
package online.rendatra.hub.ui.memos

private data class ParsedFeedbackMeta(
    val title: String,
    val description: String,
    val type: String?,
    val severity: String?,
    val device: String?,
    val android: String?,
    val version: String?,
    val repro: String?,
    val contact: String?
)
