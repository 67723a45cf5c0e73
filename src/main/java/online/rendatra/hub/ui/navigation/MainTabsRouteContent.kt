/*
 * Renders the main tab pager and turns each of its open callbacks into a navigation call on the
 * shared controller, while externalTabSelection carries a one-shot tab request into the pager.
 */
package online.rendatra.hub.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

@Composable
internal fun MainPagerRoute(
    tabSelection: MutableState<Int?>,
    navController: NavHostController
) {
    MainTabsPagerScreen(
        externalTabSelection = tabSelection.value,
        onTabSelected = { tabSelection.value = null },
        onOpenDetail = { title, url ->
            navController.navigate(Screen.PostDetail.createRoute(url = url, title = title))
        },
        onNavigate = { route -> navController.navigate(route) },
        onConsoleClick = {
            navController.navigate(Screen.HaloConsole.createRoute())
        },
        onSearchClick = { navController.navigate(Screen.UnifiedSearch.route) },
        onNoticeClick = { navController.navigate(Screen.NoticeAdmin.route) },
        onFeedbackClick = { navController.navigate(Screen.Feedback.route) }
    )
}
