/*
 * Renders the ops dashboard screen with a view model from Hilt and a back callback tied to the
 * shared NavHostController. The callback pops one entry, so the dashboard returns to whatever
 * route pushed it.
 */
package online.rendatra.hub.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import online.rendatra.hub.ui.ops.OpsDashboardScreen
import online.rendatra.hub.ui.ops.OpsDashboardViewModel

class OpsDashboardRoute(
    private val navController: NavHostController,
) {

    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // hiltViewModel() scopes the view model to the current back stack entry, so it survives
        // recomposition and is cleared when this route is popped.
        val viewModel: OpsDashboardViewModel = hiltViewModel()
        // Pop only while the current entry is resumed.
        val onBack = remember(navController) {
            {
                if (navController.previousBackStackEntry != null &&
                    navController.currentBackStackEntry?.lifecycle?.currentState == Lifecycle.State.RESUMED
                ) {
                    navController.popBackStack()
                }
                Unit
            }
        }
        OpsDashboardScreen(
            viewModel = viewModel,
            onBack = onBack,
        )
    }
}
