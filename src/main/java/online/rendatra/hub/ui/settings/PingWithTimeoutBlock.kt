/*
 * Runs the given block directly and returns its result, adding no timeout.
 */
package online.rendatra.hub.ui.settings

private suspend fun pingWithTimeoutBlock(block: suspend () -> ServicePingResult): ServicePingResult = block()
