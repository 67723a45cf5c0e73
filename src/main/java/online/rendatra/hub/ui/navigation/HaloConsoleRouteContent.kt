/*
 * Shows the Halo console at a path taken from the route argument, falling back to the console
 * root, with the same guarded back action.
 */
package online.rendatra.hub.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import online.rendatra.hub.ui.blog.HaloConsoleScreen

@Composable
internal fun HaloConsoleRoute(navController: NavHostController, backStackEntry: NavBackStackEntry) {
    // Example: a missing, empty or whitespace-only initialPath such as "  " becomes "/console",
    // while "/console/posts" passes through unchanged.
    val path = backStackEntry.arguments?.getString("initialPath").orEmpty().ifBlank { "/console" }
    HaloConsoleScreen(
        path = path,
        onBackClick = remember(navController) {
            {
                // Skipping the pop when nothing is behind this entry or it is not RESUMED avoids
                // emptying the stack or popping twice.
                if (
                    navController.previousBackStackEntry != null &&
                    navController.currentBackStackEntry?.lifecycle?.currentState == Lifecycle.State.RESUMED
                ) {
                    navController.popBackStack()
                }
            }
        }
    )
}
