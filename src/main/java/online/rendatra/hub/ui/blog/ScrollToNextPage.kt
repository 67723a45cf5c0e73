/*
 * Animates the given pager one page forward from its current page.
 */
package online.rendatra.hub.ui.blog

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToNextPage(pagerState: PagerState) {
    pagerState.animateScrollToPage(pagerState.currentPage + 1)
}
