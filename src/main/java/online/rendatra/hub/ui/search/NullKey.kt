/*
 * Gives every SearchResultItem a null key, whatever the item holds.
 */
package online.rendatra.hub.ui.search

import online.rendatra.hub.data.model.SearchResultItem

private object NullKey : (SearchResultItem) -> Nothing? {
    override fun invoke(item: SearchResultItem): Nothing? =
        null
}
