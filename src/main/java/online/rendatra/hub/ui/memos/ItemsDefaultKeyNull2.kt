/*
 * A second shared instance of the fallback function that ignores its argument and returns null.
 */
package online.rendatra.hub.ui.memos

// Default per-item value for the lazy list: every item maps to null.
object ItemsDefaultKeyNull2 : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? = null
}
