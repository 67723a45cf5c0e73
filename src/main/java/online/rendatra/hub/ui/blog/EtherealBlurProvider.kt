/*
 * Supplies a top bar colour of the surface colour at 0.92 alpha, through a static composition
 * local whose default instance applies when no provider is set.
 */
package online.rendatra.hub.ui.blog

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBarColors
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf

/** Top bar colours of the reader, matched to the Halo Ethereal theme's frosted header. */
class EtherealBlur(private val alpha: Float = 0.92f) {
    /**
     * The container and the scrolled container share one colour, so the bar keeps its tint when
     * content scrolls under it.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun topBarColors(): TopAppBarColors = TopAppBarDefaults.topAppBarColors(
        containerColor = MaterialTheme.colorScheme.surface.copy(alpha = alpha),
        scrolledContainerColor = MaterialTheme.colorScheme.surface.copy(alpha = alpha),
    )
}

val EtherealBlurProvider = staticCompositionLocalOf { EtherealBlur() }
