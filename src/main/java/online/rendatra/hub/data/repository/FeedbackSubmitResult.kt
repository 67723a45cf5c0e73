/*
 * Closed set of feedback submission outcomes, so a when over it must handle success, blocking,
 * rate limiting, offline queueing, field errors and general errors.
 */
package online.rendatra.hub.data.repository

sealed interface FeedbackSubmitResult {
    data class Success(val id: String, val url: String, val duplicate: Boolean = false) : FeedbackSubmitResult
    data class Blocked(val message: String) : FeedbackSubmitResult
    data class RateLimited(val message: String) : FeedbackSubmitResult
    data class QueuedOffline(val actionId: Long) : FeedbackSubmitResult
    data class FieldError(val field: String, val message: String) : FeedbackSubmitResult
    data class Error(val message: String) : FeedbackSubmitResult
}
