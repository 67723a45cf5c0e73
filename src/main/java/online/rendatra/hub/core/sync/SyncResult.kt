/*
 * Holds per-pass counts, all defaulting to zero; OfflineSyncWorker returns a retry whenever
 * hasRetryableErrors is true.
 */
package online.rendatra.hub.core.sync

data class SyncResult(
    val scannedCount: Int = 0,
    val successCount: Int = 0,
    val droppedCount: Int = 0,
    val failedCount: Int = 0,
    val deadLetterCount: Int = 0,
    val prerequisiteWaitCount: Int = 0,
    val hasRetryableErrors: Boolean = false,
) {
    /**
     * Always equals scannedCount.
     */
    val processedCount: Int get() = scannedCount
}
