/*
 * Lets only one diary submit run at a time; each successful tryAcquire must be followed by
 * release.
 */
package online.rendatra.hub.ui.memos

import java.util.concurrent.atomic.AtomicBoolean

class DiarySubmitGate {
    private val submitting = AtomicBoolean(false)

    fun tryAcquire(): Boolean = submitting.compareAndSet(false, true)

    fun release() {
        submitting.set(false)
    }
}
