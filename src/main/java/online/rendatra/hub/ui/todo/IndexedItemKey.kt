/*
 * Turns a per-item key function into an index-based one through items[index]. An index outside the
 * list throws.
 */
package online.rendatra.hub.ui.todo

fun IndexedItemKey(key: (Any) -> Any, items: List<Any>): (Int) -> Any = { index ->
    key(items[index])
}
