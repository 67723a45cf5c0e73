package online.rendatra.hub.ui.settings

// Cancels the in-flight call when the waiting coroutine is cancelled.
internal class CallCanceller(private val call: okhttp3.Call) : (Throwable?) -> Unit {
    /**
     * Called with the cancellation cause; it is ignored because any cancellation should abort the
     * request.
     */
    override fun invoke(cause: Throwable?) {
        call.cancel()
    }
}
