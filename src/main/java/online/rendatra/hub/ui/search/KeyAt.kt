/*
 * Returns the key function's result for the Int that items holds at the given position.
 */
package online.rendatra.hub.ui.search

internal class KeyAt(
    private val key: (Int) -> Any?,
    private val items: List<Int>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        key(items[index])
}
