/*
 * Defines the open-in-browser icon content, labelled for accessibility, which
 * PostDetailComposableLambdas wraps once and shares as openInBrowserIcon.
 */
package online.rendatra.hub.ui.blog

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val PostDetailOpenInBrowserIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.OpenInBrowser,
        contentDescription = "在浏览器打开"
    )
}
