/*
 * Builds the app's single-activity navigation shell. HubApp hosts a NavHost whose start route
 * holds the tabbed pager and whose other routes hold detail and tool screens, and it overlays a
 * notice dialog above all of them. A shared tabSelection state, seeded from the caller, lets the
 * search route and notice actions choose which pager tab is shown. A lifecycle observer triggers a
 * notice check on every resume, and the ViewModel's activeNotice flow decides whether the dialog
 * appears. MainTabsPagerScreen owns the pager state, applies an external tab index, and turns back
 * presses into a return to the first tab.
 */
package online.rendatra.hub.ui.navigation

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import kotlinx.coroutines.launch
import online.rendatra.hub.ui.notice.NoticeViewModel

@Composable
fun HubApp(externalTabSelection: Int? = null) {
    val navController = rememberNavController()
    val noticeViewModel: NoticeViewModel = hiltViewModel()
    val activeNotice by noticeViewModel.activeNotice.collectAsState()
    val context = LocalContext.current
    // 用于外部控制 Pager 页签；初始值由外部传入
    val tabSelection = remember(externalTabSelection) {
        mutableStateOf<Int?>(externalTabSelection)
    }

    // 回到前台时检查待展示公告
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on lifecycleOwner: if the owner changes, onDispose removes the old observer before a
    // new one is added, so no stale observer keeps calling into the ViewModel.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _: LifecycleOwner, event: Lifecycle.Event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // An observer added to an already resumed lifecycle is brought up to the current
                // state, so this check runs at launch as well as on every return to the
                // foreground.
                noticeViewModel.checkNoticeOnAppForeground()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    NavHost(
        navController = navController,
        startDestination = "main_pager"
    ) {
        // 统一的主 Pager（待办/闪念/博客/设置）
        composable("main_pager") {
            // The pager route and the search route receive the same tabSelection object, so a tab
            // index written from search is seen here once the pager route is back on top.
            MainPagerRoute(
                tabSelection = tabSelection,
                navController = navController
            )
        }

        // 各详情/工具页
        composable(
            route = Screen.PostDetail.route,
            arguments = listOf(
                androidx.navigation.navArgument("url") {
                    type = androidx.navigation.NavType.StringType
                    // With an empty-string default, the route still resolves when url or title is
                    // left out, and PostDetailRoute receives "" instead of failing.
                    defaultValue = ""
                },
                androidx.navigation.navArgument("title") {
                    type = androidx.navigation.NavType.StringType
                    defaultValue = ""
                }
            )
        ) { backStackEntry ->
            PostDetailRoute(navController = navController, backStackEntry = backStackEntry)
        }

        composable(
            route = Screen.HaloConsole.route,
            arguments = listOf(
                androidx.navigation.navArgument("initialPath") {
                    type = androidx.navigation.NavType.StringType
                    // When no initialPath is given, the console opens at "/console".
                    defaultValue = "/console"
                }
            )
        ) { backStackEntry ->
            HaloConsoleRoute(navController = navController, backStackEntry = backStackEntry)
        }

        composable(Screen.OpsDashboard.route) {
            OpsDashboardRoute(navController = navController)(this, it)
        }

        composable(Screen.UnifiedSearch.route) { backStackEntry ->
            UnifiedSearchDestination(
                navController = navController,
                externalTabSelection = tabSelection
            )(this, backStackEntry)
        }

        composable(Screen.NoticeAdmin.route) {
            NoticeAdminRoute(navController = navController)(this, it)
        }

        composable(Screen.Feedback.route) {
            FeedbackRoute(navController = navController)
        }
    }

    // 弹窗（跨页面）
    activeNotice?.let { notice ->
        online.rendatra.hub.ui.notice.NoticeDialog(
            notice = notice,
            onActionClick = { action ->
                noticeViewModel.handleAction(
                    context = context,
                    navController = navController,
                    action = action,
                    onSelectTab = { tab ->
                        // 单 activity MainPager 架构下，统一写到 tabSelection 即可
                        tabSelection.value = tab
                        navController.popBackStack("main_pager", inclusive = false)
                    }
                )
            },
            onDismissRequest = { noticeViewModel.dismissNotice() }
        )
    }
}

/**
 * Hosts the four main tabs in one pager. External selection, back presses and the bottom bar all
 * move the same pagerState.
 */
@Composable
internal fun MainTabsPagerScreen(
    externalTabSelection: Int? = null,
    onTabSelected: () -> Unit = {},
    onOpenDetail: (title: String, url: String) -> Unit,
    onNavigate: (dest: String) -> Unit,
    onSearchClick: () -> Unit = {},
    onNoticeClick: () -> Unit = {},
    onConsoleClick: () -> Unit = {},
    onFeedbackClick: () -> Unit = {}
) {
    // Tab 列表：待办、闪念、博客、设置
    val tabs = listOf(Screen.Todo, Screen.Memos, Screen.Blog, Screen.Settings)

    val pagerState = rememberPagerState(pageCount = { tabs.size })
    val scope = rememberCoroutineScope()

    // 外部传入的 tab 选择（例如从“全文搜索”跳转）
    LaunchedEffect(externalTabSelection) {
        if (externalTabSelection != null) {
            // An out-of-range index such as 4 or -1 is ignored, and an index equal to the current
            // page causes no animation.
            if (externalTabSelection in tabs.indices &&
                pagerState.currentPage != externalTabSelection
            ) {
                pagerState.animateScrollToPage(externalTabSelection)
            }
            // Runs for every non-null value, including ignored ones, so the caller is always told
            // the request was handled.
            onTabSelected()
        }
    }

    // 系统返回键（手势/按键）：不是第一个 tab 时先回到第一个 tab，而不是退出应用
    // 语义：在其他 tab 按返回 -> 跳回待办 tab；在待办 tab 再按 -> 交给系统退出
    BackHandler(enabled = pagerState.currentPage != 0) {
        // The handler is enabled only away from page 0. On the first tab it is disabled, so back
        // goes to the system. Scrolling suspends, so it runs in the composition's coroutine scope.
        scope.launch { scrollToFirstTab(pagerState) }
    }

    // 为了与 Top/BottomBar 配合，自己处理 padding，去掉系统自带的 insets 影响
    Scaffold(
        bottomBar = {
            NavigationBar {
                // The nav items share pagerState and scope with the pager, so tapping an item and
                // swiping drive the same current page.
                MainTabsNavItems(
                    tabs = tabs,
                    pagerState = pagerState,
                    scope = scope
                )
            }
        },
        // 禁止 Scaffold 自动处理 insets
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { innerPadding ->
        MainTabsPagerContent(
            modifier = Modifier.padding(innerPadding),
            pagerState = pagerState,
            onNoticeClick = onNoticeClick,
            onOpenDetail = onOpenDetail,
            onNavigate = onNavigate,
            onSearchClick = onSearchClick,
            onConsoleClick = onConsoleClick,
            onFeedbackClick = onFeedbackClick
        )
    }
}
