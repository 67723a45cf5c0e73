/*
 * One shared instance serves as the fallback function, so callers need not allocate their own.
 */
package online.rendatra.hub.ui.memos

// Default per-item value for the lazy list: every item maps to null.
object ItemsDefaultKeyNull : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? = null
}
