/*
 * Item-key function that ignores its argument and always returns null.
 */
package online.rendatra.hub.ui.search

object DefaultItemKey : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? {
        return null
    }
}
