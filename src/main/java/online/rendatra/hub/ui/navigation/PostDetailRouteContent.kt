/*
 * Reads the post URL and title from the route arguments, shows the post, and offers a guarded back
 * action plus a jump to the console posts page.
 */
package online.rendatra.hub.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import online.rendatra.hub.ui.blog.PostDetailScreen

@Composable
internal fun PostDetailRoute(navController: NavHostController, backStackEntry: NavBackStackEntry) {
    // A missing argument or bundle becomes an empty string, so the screen never receives null.
    val url = backStackEntry.arguments?.getString("url").orEmpty()
    val title = backStackEntry.arguments?.getString("title").orEmpty()
    PostDetailScreen(
        url = url,
        title = title,
        onBack = remember(navController) {
            {
                // The same guard as the other routes: no pop without a previous entry, and none
                // while this entry is not RESUMED.
                if (
                    navController.previousBackStackEntry != null &&
                    navController.currentBackStackEntry?.lifecycle?.currentState == Lifecycle.State.RESUMED
                ) {
                    navController.popBackStack()
                }
            }
        },
        onOpenHalo = {
            navController.navigate(Screen.HaloConsole.createRoute(initialPath = "/console/posts"))
        }
    )
}
