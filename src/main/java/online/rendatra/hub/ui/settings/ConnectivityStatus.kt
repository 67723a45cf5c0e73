/*
 * Immutable snapshot of connectivity checks: one overall isChecking flag plus a separate
 * ServicePingResult for halo, vikunja, memos and ai, each defaulting to not yet checked.
 */
package online.rendatra.hub.ui.settings

/**
 * All fields are val, so state changes need copy(); the top-level isChecking is not tied to any
 * service's own isChecking.
 */
data class ConnectivityStatus(
    val isChecking: Boolean = false,
    val halo: ServicePingResult = ServicePingResult(),
    val vikunja: ServicePingResult = ServicePingResult(),
    val memos: ServicePingResult = ServicePingResult(),
    val ai: ServicePingResult = ServicePingResult()
)
