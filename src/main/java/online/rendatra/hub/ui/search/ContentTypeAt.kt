/*
 * Translates a position into the Int that items holds there, then returns contentType for that
 * Int.
 */
package online.rendatra.hub.ui.search

internal class ContentTypeAt(
    private val contentType: (Int) -> Any?,
    private val items: List<Int>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
