package online.rendatra.hub.ui.blog

import androidx.compose.foundation.pager.PagerState

// Negative direction moves to the next image, positive to the previous one (or dismisses on the first).
internal suspend fun directionalPageScroll(
    direction: Int,
    pagerState: PagerState,
    imageList: List<String>,
    onDismiss: () -> Unit
) {
    when {
        direction < 0 -> {
            // Stays put on the last page, so swiping past the end does nothing; an empty list also
            // never scrolls here.
            if (pagerState.currentPage < imageList.size - 1) {
                pagerState.animateScrollToPage(pagerState.currentPage + 1)
            }
        }
        direction > 0 -> {
            // On the first page a backward swipe closes the viewer instead of scrolling.
            if (pagerState.currentPage <= 0) {
                onDismiss()
            } else {
                pagerState.animateScrollToPage(pagerState.currentPage - 1)
            }
        }
        else -> Unit
    }
}
