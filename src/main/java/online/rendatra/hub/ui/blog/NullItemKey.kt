/*
 * A key function that returns null for every item, whatever it is.
 */
package online.rendatra.hub.ui.blog

internal object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
