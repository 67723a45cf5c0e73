/*
 * Turns a per-item key function into a lookup by list index, calling key on items[index].
 */
package online.rendatra.hub.ui.search

class TodoResultKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
