/*
 * Turns a per-item key function into a per-index one by first looking the item up in items.
 */
package online.rendatra.hub.ui.memos

class ItemsKeyAdapter(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
