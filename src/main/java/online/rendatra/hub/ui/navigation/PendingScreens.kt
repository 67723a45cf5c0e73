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
internal fun MemosScreen() = NotBuilt()