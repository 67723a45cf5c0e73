/*
 * Draws a back-arrow icon button and passes taps straight to the caller's callback, so the
 * enclosing screen decides what going back does.
 */
package online.rendatra.hub.ui.notice

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
fun NoticeBackButton(onBackClick: () -> Unit) {
    IconButton(onClick = onBackClick) {
        Icon(
            imageVector = Icons.Default.ArrowBack,
            contentDescription = "返回"
        )
    }
}
