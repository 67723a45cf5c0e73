/*
 * Adapts a per-item key function to a per-index one by indexing into items first.
 */
package online.rendatra.hub.ui.memos

class ItemsKeyAdapter2(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
