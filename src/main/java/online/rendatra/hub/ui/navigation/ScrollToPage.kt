/*
 * Suspending helpers that animate a PagerState to the first page or to a given index; they must be
 * called from a coroutine.
 */
package online.rendatra.hub.ui.navigation

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToFirstTab(pagerState: PagerState) {
    pagerState.animateScrollToPage(0)
}

internal suspend fun scrollToPage(pagerState: PagerState, index: Int) {
    pagerState.animateScrollToPage(index)
}
