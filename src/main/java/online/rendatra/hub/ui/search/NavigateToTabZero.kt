/*
 * Callback with no arguments that always passes tab index 0 to onNavigateToTab.
 */
package online.rendatra.hub.ui.search

class NavigateToTabZero(
    private val onNavigateToTab: (Int) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onNavigateToTab(0)
    }
}
