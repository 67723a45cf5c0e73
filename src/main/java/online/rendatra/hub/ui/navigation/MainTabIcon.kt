/*
 * Draws a Screen's icon and uses its title as the content description, so accessibility services
 * can announce the tab.
 */
package online.rendatra.hub.ui.navigation

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal class MainTabIcon(
    private val screen: Screen,
) {
    @Composable
    operator fun invoke() {
        Icon(screen.icon, contentDescription = screen.title)
    }
}
