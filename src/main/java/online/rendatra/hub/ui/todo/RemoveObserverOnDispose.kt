/*
 * Detaches a lifecycle observer when the owning DisposableEffect leaves composition or restarts on
 * new keys. Removal is matched by observer instance, so the object passed in must be the one that
 * was added.
 */
package online.rendatra.hub.ui.todo

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

// DisposableEffect 的 onDispose: 从生命周期中移除观察者.
internal class RemoveObserverOnDispose(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
