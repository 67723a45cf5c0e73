/*
 * Connects the unified search screen to navigation. Back pops one entry. Picking a tab writes its
 * index into a state shared with the caller and then returns to the main pager. Opening a result
 * makes its URL absolute before pushing the post detail route. The index is written before the
 * pop, so the shared state already holds it when the pager route is shown again.
 */
package online.rendatra.hub.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import online.rendatra.hub.core.datastore.TokenManager
import online.rendatra.hub.ui.search.UnifiedSearchScreen
import online.rendatra.hub.ui.search.UnifiedSearchViewModel

class UnifiedSearchDestination(
    private val navController: NavHostController,
    private val externalTabSelection: MutableState<Int?>,
) {

    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        val viewModel: UnifiedSearchViewModel = hiltViewModel()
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
        // With inclusive = false, everything above the main_pager route is removed and main_pager
        // itself stays. If main_pager is not on the stack, nothing is popped, but the index is
        // still written.
        val onTabSelected = remember(externalTabSelection, navController) {
            { index: Int ->
                externalTabSelection.value = index
                navController.popBackStack("main_pager", inclusive = false)
                Unit
            }
        }
        // Relative paths are resolved against the cached blog base URL.
        val onOpenUrl = remember(navController) {
            { url: String, title: String ->
                val baseUrl = TokenManager.getInstance()?.cachedBlogBaseUrl
                    ?: "https://blog.example/"
                val fullUrl = when {
                    url.isBlank() -> baseUrl
                    url.startsWith("http://") || url.startsWith("https://") -> url
                    else -> "${baseUrl.removeSuffix("/")}${if (url.startsWith("/")) url else "/$url"}"
                }
                navController.navigate(Screen.PostDetail.createRoute(fullUrl, title))
                Unit
            }
        }
        UnifiedSearchScreen(
            viewModel = viewModel,
            onBack = onBack,
            onTabSelected = onTabSelected,
            onOpenUrl = onOpenUrl,
        )
    }
}
