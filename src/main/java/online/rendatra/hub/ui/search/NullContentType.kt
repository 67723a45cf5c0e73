/*
 * Reports a null content type for every Int it receives.
 */
package online.rendatra.hub.ui.search

internal object NullContentType : (Int) -> Nothing? {
    override fun invoke(item: Int): Nothing? =
        null
}
