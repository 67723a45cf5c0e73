/*
 * Renders the main tab pager and turns each of its open callbacks into a navigation call on the
 * shared controller, while externalTabSelection carries a one-shot tab request into the pager.
 */
package online.rendatra.hub.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

@Composable
private fun MainTabsRouteContent(
    externalTabSelection: MutableState<Int?>,
    navController: NavHostController
) {
    MainTabsPagerScreen(
        externalTabRequest = externalTabSelection.value,
        onExternalTabConsumed = { externalTabSelection.value = null },
        onOpenPost = { url, title ->
            navController.navigate(Screen.PostDetail.createRoute(url = url, title = title))
        },
        onOpenHalo = { path ->
            navController.navigate(Screen.HaloConsole.createRoute(path = path))
        },
        onOpenOps = {
            navController.navigate(Screen.OpsDashboard.route)
        },
        onOpenSearch = { navController.navigate(Screen.UnifiedSearch.route) },
        onOpenNotices = { navController.navigate(Screen.NoticeAdmin.route) },
        onOpenFeedback = { navController.navigate(Screen.Feedback.route) }
    )
}
