/*
 * The bottom bar items and the pager of the four main tabs. Tapping an item and swiping drive the
 * same pagerState; each page hosts one tab screen and hands its open callbacks up.
 */
package online.rendatra.hub.ui.navigation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import online.rendatra.hub.ui.memos.MemosScreen
import online.rendatra.hub.ui.settings.SettingsScreen
import online.rendatra.hub.ui.blog.BlogScreen
import online.rendatra.hub.ui.todo.TodoDashboardScreen

/**
 * Each tab's list index doubles as its pager page. An item is selected when the pager's current
 * page equals that index, so swiping also moves the selection. A tap launches animateScrollToPage
 * on the given scope because it suspends until the scroll animation ends.
 */
@Composable
internal fun RowScope.MainTabsNavItems(
    tabs: List<Screen>,
    pagerState: PagerState,
    scope: CoroutineScope,
) {
    tabs.forEachIndexed { index, tab ->
        NavigationBarItem(
            selected = pagerState.currentPage == index,
            onClick = { scope.launch { pagerState.animateScrollToPage(index) } },
            icon = { MainTabIcon(tab)() },
            label = { Text(tab.title) },
        )
    }
}

@Composable
internal fun MainTabsPagerContent(
    modifier: Modifier = Modifier,
    pagerState: PagerState,
    onNoticeClick: () -> Unit,
    onOpenDetail: (title: String, url: String) -> Unit,
    onNavigate: (dest: String) -> Unit,
    onSearchClick: () -> Unit,
    onConsoleClick: () -> Unit,
    onFeedbackClick: () -> Unit,
) {
    HorizontalPager(state = pagerState, modifier = modifier) { page ->
        when (page) {
            0 -> TodoDashboardScreen()
            1 -> MemosScreen()
            2 -> BlogScreen(
                onOpenDetail = onOpenDetail,
                onSearchClick = onSearchClick,
                onConsoleClick = onConsoleClick,
            )
            else -> SettingsScreen(
                onNoticeClick = onNoticeClick,
                onSearchClick = onSearchClick,
                onNavigate = onNavigate,
                onConsoleClick = onConsoleClick,
                onFeedbackClick = onFeedbackClick,
            )
        }
    }
}
