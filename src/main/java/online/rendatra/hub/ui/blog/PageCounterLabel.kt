/*
 * Shows a white counter of the pager's current page over the image count, recomposing as
 * currentPage changes.
 */
package online.rendatra.hub.ui.blog

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun PageCounterLabel(
    pagerState: PagerState,
    imageList: List<String>
) {
    // currentPage is zero-based, so the first of five images reads "1 / 5".
    Text(
        text = "${pagerState.currentPage + 1} / ${imageList.size}",
        modifier = Modifier
            .padding(horizontal = 12.dp, vertical = 6.dp),
        color = Color.White,
        fontSize = 14.sp
    )
}
