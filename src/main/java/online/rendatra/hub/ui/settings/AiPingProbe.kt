/*
 * Pings the AI models endpoint unless the precheck already returns a result.
 */
package online.rendatra.hub.ui.settings

import okhttp3.OkHttpClient

internal suspend fun aiPingProbe(aiBase: String, aiKey: String, client: OkHttpClient): ServicePingResult {
    val precheck = SettingsViewModel.resolveAiPingPrecheck(aiBase, aiKey)
    if (precheck != null) return precheck
    val url = "$aiBase/models"
    // A key that already starts with Bearer is kept as is, so the prefix is never doubled.
    val authHeader = if (aiKey.startsWith("Bearer ")) aiKey else "Bearer $aiKey"
    return SettingsViewModel.pingEndpointAsync(client, url, authHeader, "API Key")
}
