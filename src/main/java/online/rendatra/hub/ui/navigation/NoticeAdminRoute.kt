/*
 * Shows the notice admin screen with only a back callback and no view model of its own. The
 * callback pops one entry from the shared NavHostController.
 */
package online.rendatra.hub.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import online.rendatra.hub.ui.notice.NoticeAdminScreen

class NoticeAdminRoute(
    private val navController: NavHostController,
) {

    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Pop only while the current entry is resumed.
        val onBack = remember(navController) {
            {
                // The previous-entry check keeps the start destination from being popped. The
                // resumed check makes a repeated tap during the exit transition do nothing.
                if (navController.previousBackStackEntry != null &&
                    navController.currentBackStackEntry?.lifecycle?.currentState == Lifecycle.State.RESUMED
                ) {
                    navController.popBackStack()
                }
                Unit
            }
        }
        NoticeAdminScreen(
            onBackClick = onBack,
        )
    }
}
