/*
 * Lists five outcome values; the enum holds no data or logic.
 */
package online.rendatra.hub.core.sync

enum class SyncOutcome {
    Success,
    Drop,
    TransientRetry,
    PermanentFailure,
    PrerequisiteWait,
}
