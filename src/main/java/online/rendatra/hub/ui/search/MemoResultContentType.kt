package online.rendatra.hub.ui.search

/** Maps a list index to the content type of the item at that index. */
class MemoResultContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Throws if index is outside items; the result may be null.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
