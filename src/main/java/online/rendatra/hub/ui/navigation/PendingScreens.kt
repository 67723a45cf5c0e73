/*
 * NOT YET BUILT - temporary, like build-excludes.txt: stand-ins for the screens and routes whose
 * real files are still on the not-yet-built list, so that the shell builds and starts. Each entry
 * goes when its real screen joins the build (MainTabsPagerContent.kt / HubNavGraph.kt then import
 * the real one); the file is deleted when it is empty.
 */
package online.rendatra.hub.ui.navigation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController

@Composable
private fun NotBuilt() = Box(Modifier.fillMaxSize())

@Composable
internal fun TodoDashboardScreen() = NotBuilt()

@Composable
internal fun MemosScreen() = NotBuilt()

@Composable
internal fun BlogScreen(
    onOpenDetail: (title: String, url: String) -> Unit,
    onSearchClick: () -> Unit,
    onConsoleClick: () -> Unit,
) = NotBuilt()

@Composable
internal fun SettingsScreen(
    onNoticeClick: () -> Unit,
    onSearchClick: () -> Unit,
    onNavigate: (dest: String) -> Unit,
    onConsoleClick: () -> Unit,
    onFeedbackClick: () -> Unit,
) = NotBuilt()

@Composable
internal fun PostDetailRoute(navController: NavHostController) = NotBuilt()

@Composable
internal fun HaloConsoleRoute(navController: NavHostController) = NotBuilt()

@Composable
internal fun OpsDashboardRoute(navController: NavHostController) = NotBuilt()

@Composable
internal fun UnifiedSearchRoute(navController: NavHostController, tabSelection: androidx.compose.runtime.MutableState<Int?>) = NotBuilt()

@Composable
internal fun NoticeAdminRoute(navController: NavHostController) = NotBuilt()
