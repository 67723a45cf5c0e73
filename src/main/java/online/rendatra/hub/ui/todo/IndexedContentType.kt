/*
 * Turns a per-item content-type function into an index-based one through items[index]. An index
 * outside the list throws.
 */
package online.rendatra.hub.ui.todo

fun IndexedContentType(contentType: (Any) -> Any?, items: List<Any>): (Int) -> Any? = { index ->
    contentType(items[index])
}
