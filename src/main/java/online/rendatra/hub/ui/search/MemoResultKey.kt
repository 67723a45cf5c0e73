package online.rendatra.hub.ui.search

/** Maps a list index to the key of the item at that index. */
class MemoResultKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * Throws if index is outside items; key receives the item at that index.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
