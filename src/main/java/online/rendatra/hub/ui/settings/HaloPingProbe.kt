/*
 * Pings the blog: with a PAT it calls a console users endpoint using the token as a Bearer header,
 * and without one it calls an unauthenticated one-post listing that only shows the service
 * answers.
 */
package online.rendatra.hub.ui.settings

import okhttp3.OkHttpClient

internal suspend fun haloPingProbe(haloPat: String, client: OkHttpClient, blogBase: String): ServicePingResult {
    return if (haloPat.isNotBlank()) {
        SettingsViewModel.pingEndpointAsync(
            client,
            "$blogBase/apis/api.console.halo.run/v1alpha1/users/-",
            "Bearer $haloPat",
            "PAT"
        )
    } else {
        SettingsViewModel.pingEndpointAsync(
            client,
            "$blogBase/apis/api.content.halo.run/v1alpha1/posts?size=1",
            null,
            "PAT"
        )
    }
}
