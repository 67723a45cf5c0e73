/*
 * App-wide settings that are not user preferences.
 */
package online.rendatra.hub.core.common

object AppConfig {
    /** Hosts of the built-in AI relay, which adds the key on the server side. */
    private val SERVER_MANAGED_AI_HOSTS = listOf("ai.personal-site.example", "ai-relay.example", "ai.blogsite.example")

    /** True when [url] points at the built-in relay, so no API key needs to be sent. */
    fun isServerManagedEndpoint(url: String): Boolean = SERVER_MANAGED_AI_HOSTS.any { url.contains(it) }
}
