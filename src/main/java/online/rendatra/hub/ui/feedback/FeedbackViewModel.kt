/*
 * Holds the feedback form's state in one StateFlow and changes it only through copy updates, so
 * the UI renders from a single snapshot. Field handlers store raw input, and title and content
 * errors are only cleared while typing, never raised. submit validates trimmed lengths locally,
 * then in viewModelScope builds a FeedbackRequest with build info and the client id from
 * TokenManager and passes it to FeedbackRepository. Each FeedbackSubmitResult is mapped back onto
 * the state, and isSubmitting both blocks a second submit and is cleared on every exit path.
 */
package online.rendatra.hub.ui.feedback

import android.os.Build
import dagger.hilt.android.lifecycle.HiltViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import online.rendatra.hub.core.datastore.TokenManager
import online.rendatra.hub.data.model.FeedbackRequest
import online.rendatra.hub.data.repository.FeedbackRepository
import online.rendatra.hub.data.repository.FeedbackSubmitResult

@HiltViewModel
class FeedbackViewModel @Inject constructor(
    private val repository: FeedbackRepository,
    private val tokenManager: TokenManager,
) : ViewModel() {

    /**
     * The only writable copy of the state; everything else sees the read-only uiState view.
     */
    private val _uiState = MutableStateFlow(FeedbackUiState())
    val uiState: StateFlow<FeedbackUiState> = _uiState.asStateFlow()

    fun onTypeSelected(type: String) {
        _uiState.update { it.copy(type = type) }
    }

    fun onSeveritySelected(severity: String) {
        _uiState.update { it.copy(severity = severity) }
    }

    /**
     * An existing title error clears once the trimmed title fits 4..200: with an error shown,
     * "abc" keeps it and "abcd" removes it; with no error, none is added here.
     */
    fun onTitleChanged(title: String) {
        _uiState.update {
            it.copy(
                title = title,
                titleError = if (it.titleError != null) {
                    val trimmed = title.trim()
                    if (trimmed.length in 4..200) null else it.titleError
                } else {
                    null
                },
            )
        }
    }

    /**
     * Same rule as the title with a 10..5000 range, so typing never shows a new content error
     * before submit.
     */
    fun onContentChanged(content: String) {
        _uiState.update {
            it.copy(
                content = content,
                contentError = if (it.contentError != null) {
                    val trimmed = content.trim()
                    if (trimmed.length in 10..5000) null else it.contentError
                } else {
                    null
                },
            )
        }
    }

    fun onReproChanged(repro: String) {
        _uiState.update { it.copy(repro = repro) }
    }

    fun onContactChanged(contact: String) {
        _uiState.update { it.copy(contact = contact) }
    }

    fun toggleEnvExpanded() {
        _uiState.update { it.copy(isEnvExpanded = !it.isEnvExpanded) }
    }

    /**
     * Leaves title and content errors in place, so field messages survive closing a result or
     * general message.
     */
    fun dismissResult() {
        _uiState.update { it.copy(submissionResult = null, generalError = null) }
    }

    /**
     * Restores defaults but carries currentTab over, so feedback still reports the tab it was
     * opened from; errors and submissionResult are cleared too.
     */
    fun resetForm() {
        // The state is rebuilt from defaults, so anything not passed here besides currentTab
        // returns to FeedbackUiState's own defaults.
        _uiState.update { current ->
            FeedbackUiState(
                type = "bug",
                severity = "medium",
                title = "",
                content = "",
                repro = "",
                contact = "",
                currentTab = current.currentTab,
            )
        }
    }

    /**
     * The snapshot read here is also what gets sent, so edits made after this call are not part of
     * the request.
     */
    fun submit() {
        val current = _uiState.value
        // A second tap while a request is running is ignored.
        if (current.isSubmitting) return

        // local validation before hitting the server
        val trimmedTitle = current.title.trim()
        val trimmedContent = current.content.trim()
        val trimmedRepro = current.repro.trim()
        val trimmedContact = current.contact.trim()

        var hasError = false

        // Length is counted after trimming, so a title of five spaces counts as 0 and fails.
        val titleError = if (trimmedTitle.length !in 4..200) {
            hasError = true
            "标题长度需在 4 至 200 字之间（当前 ${trimmedTitle.length} 字）"
        } else null

        val contentError = if (trimmedContent.length !in 10..5000) {
            hasError = true
            "详细描述需在 10 至 5000 字之间（当前 ${trimmedContent.length} 字）"
        } else null

        // Repro is checked before contact, so only one of the two messages shows: repro 2500 and
        // contact 150 report the repro limit only.
        val generalError = when {
            trimmedRepro.length > 2000 -> {
                hasError = true
                "复现步骤请控制在 2000 字以内（当前 ${trimmedRepro.length} 字）"
            }
            trimmedContact.length > 100 -> {
                hasError = true
                "联系方式请控制在 100 字以内（当前 ${trimmedContact.length} 字）"
            }
            else -> null
        }

        // Sets all three errors together, so a field that now passes loses its old message.
        if (hasError) {
            _uiState.update {
                it.copy(
                    titleError = titleError,
                    contentError = contentError,
                    generalError = generalError,
                )
            }
            return
        }

        // clear errors and start submitting
        _uiState.update {
            it.copy(isSubmitting = true, titleError = null, contentError = null, generalError = null)
        }

        // Validation and the isSubmitting flag are handled before launching, so the guard holds
        // before any network work starts.
        viewModelScope.launch {
            try {
                val clientId = tokenManager.getOrCreateClientId()
                val request = FeedbackRequest(
                    type = current.type,
                    severity = current.severity,
                    title = trimmedTitle,
                    content = trimmedContent,
                    repro = trimmedRepro.ifBlank { null },
                    contact = trimmedContact.ifBlank { null },
                    appVersion = current.appVersion,
                    versionCode = current.versionCode,
                    android = Build.VERSION.RELEASE,
                    device = "${Build.MANUFACTURER} ${Build.MODEL}",
                    tab = current.currentTab,
                    clientId = clientId,
                )

                val result = repository.submitFeedback(request)
                // FieldError routes by field name: "title" and "content" go to their own error,
                // and any other name, such as "repro", becomes the general error.
                _uiState.update {
                    when (result) {
                        is FeedbackSubmitResult.Success,
                        is FeedbackSubmitResult.QueuedOffline,
                        -> it.copy(isSubmitting = false, submissionResult = result, generalError = null)

                        is FeedbackSubmitResult.FieldError -> it.copy(
                            isSubmitting = false,
                            titleError = if (result.field == "title") result.message else null,
                            contentError = if (result.field == "content") result.message else null,
                            generalError = if (result.field != "title" && result.field != "content")
                                result.message else null,
                        )

                        is FeedbackSubmitResult.Blocked,
                        is FeedbackSubmitResult.RateLimited,
                        is FeedbackSubmitResult.Error,
                        -> it.copy(
                            isSubmitting = false,
                            generalError = when (result) {
                                is FeedbackSubmitResult.Blocked -> result.message
                                is FeedbackSubmitResult.RateLimited -> result.message
                                is FeedbackSubmitResult.Error -> result.message
                                else -> ""
                            },
                        )
                    }
                }
            } finally {
                // Runs even if getOrCreateClientId or submitFeedback throws or the coroutine is
                // cancelled, so the form is never left stuck in the submitting state.
                _uiState.update { if (it.isSubmitting) it.copy(isSubmitting = false) else it }
            }
        }
    }
}
