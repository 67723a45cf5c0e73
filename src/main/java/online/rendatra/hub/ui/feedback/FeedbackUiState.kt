/*
 * Holds one snapshot of a feedback form: user-entered text, device and build details read from
 * BuildConfig and Build, and submission progress with field-level and general errors.
 */
package online.rendatra.hub.ui.feedback

import android.os.Build
import online.rendatra.hub.BuildConfig
import online.rendatra.hub.data.repository.FeedbackSubmitResult

/**
 * Defaults are evaluated when a new instance is built, so androidVersion reads like "14 (API 34)",
 * while copy() keeps the values already captured.
 */
data class FeedbackUiState(
    val type: String = "bug",
    val severity: String = "medium",
    val title: String = "",
    val content: String = "",
    val repro: String = "",
    val contact: String = "",
    
    // 自动采集字段
    val appVersion: String = BuildConfig.VERSION_NAME,
    val versionCode: Int = BuildConfig.VERSION_CODE,
    val androidVersion: String = "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
    val deviceModel: String = "${Build.MANUFACTURER} ${Build.MODEL}",
    val currentTab: String = "settings",
    val isEnvExpanded: Boolean = false,
    
    // 状态管理
    val isSubmitting: Boolean = false,
    val submissionResult: FeedbackSubmitResult? = null,
    val titleError: String? = null,
    val contentError: String? = null,
    val generalError: String? = null
)
