/*
 * Shows the feedback screen with a Hilt-provided view model and a guarded back action that pops
 * the navigation stack.
 */
package online.rendatra.hub.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.navigation.NavHostController

import online.rendatra.hub.ui.feedback.FeedbackScreen
import online.rendatra.hub.ui.feedback.FeedbackViewModel

@Composable
internal fun FeedbackRoute(navController: NavHostController) {
    // hiltViewModel scopes the view model to this destination's back stack entry, so it lives as
    // long as that entry.
    val feedbackViewModel: FeedbackViewModel = hiltViewModel()
    FeedbackScreen(
        viewModel = feedbackViewModel,
        onBackClick = remember(navController) {
            {
                // A previous entry must exist so the start destination is never popped, and
                // RESUMED must hold so repeat taps during an exit transition are ignored.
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
