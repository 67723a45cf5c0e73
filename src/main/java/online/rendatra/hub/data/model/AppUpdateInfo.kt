/*
 * Describes an available app release as serializable data, and builds a changelog text that merges
 * history entries newer than the installed version.
 */
package online.rendatra.hub.data.model

import kotlinx.serialization.Serializable

/**
 * 应用更新信息
 */
@Serializable
data class AppUpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val changelog: String = "",
    val downloadUrl: String,
    val fileSize: Long = 0L,
    val publishTime: String = "",
    val sha256: String = "",
    val isFromFallback: Boolean = false,
    val history: List<VersionHistoryItem> = emptyList()
) {
    /**
     * 获取跨版本的累积更新日志
     */
    fun getCumulativeChangelog(currentVersionCode: Int): String {
        // Keeps only releases newer than the installed one, newest first; with current 5 and
        // history 4, 6, 7 this yields 7 then 6.
        val missedUpdates = history
            .filter { it.versionCode > currentVersionCode }
            .sortedByDescending { it.versionCode }
            
        // When history is empty or nothing is newer, the top-level changelog is returned instead.
        if (missedUpdates.isEmpty()) {
            return changelog
        }
        
        // A single missed release gets no "latest" tag.
        if (missedUpdates.size == 1) {
             val item = missedUpdates.first()
             val timeStr = if (item.publishTime.isNotBlank()) " (${item.publishTime})" else ""
             return "【v${item.versionName}】$timeStr\n${item.changelog.trim()}"
        }
        
        return missedUpdates.joinToString(separator = "\n\n") { item ->
            val isCurrent = item.versionCode == this.versionCode
            // The tag goes only on the entry whose versionCode equals this update's versionCode.
            val prefix = if (isCurrent) "【v${item.versionName} 最新】" else "【v${item.versionName}】"
            val timeStr = if (item.publishTime.isNotBlank()) " (${item.publishTime})" else ""
            "$prefix$timeStr\n${item.changelog.trim()}"
        }
    }
}
