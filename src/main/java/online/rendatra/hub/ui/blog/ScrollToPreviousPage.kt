/*
 * Animates the given pager one page back from its current page.
 */
package online.rendatra.hub.ui.blog

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToPreviousPage(pagerState: PagerState) {
    pagerState.animateScrollToPage(pagerState.currentPage - 1)
}
