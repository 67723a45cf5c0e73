/*
 * Defines the closed set of navigation destinations, each carrying a route string, a display title
 * and an icon. Most objects use a fixed route. PostDetail and HaloConsole declare route patterns
 * with query placeholders, and their createRoute functions build the concrete route from
 * URI-encoded values.
 */
package online.rendatra.hub.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.Article
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Being sealed with object subclasses, a `when` over Screen can be checked for exhaustiveness, and
 * each destination is a single shared instance.
 */
sealed class Screen(
    val route: String,
    val title: String,
    val icon: ImageVector
) {
    data object Memos : Screen(
        route = "memos",
        title = "日记",
        icon = Icons.AutoMirrored.Filled.MenuBook
    )

    data object Blog : Screen(
        route = "blog",
        title = "博客",
        icon = Icons.Default.Article
    )

    data object Settings : Screen(
        route = "settings",
        title = "设置",
        icon = Icons.Default.Settings
    )

    data object Todo : Screen(
        route = "todo",
        title = "待办",
        icon = Icons.Default.CheckCircle
    )

    data object Feedback : Screen(
        route = "feedback",
        title = "问题反馈",
        icon = Icons.Default.Campaign
    )

    /** 公告管理 */
    data object NoticeAdmin : Screen(
        route = "notice_admin",
        title = "公告管理",
        icon = Icons.Default.Campaign
    )

    /** 运维面板 */
    data object OpsDashboard : Screen(
        route = "ops_dashboard",
        title = "中枢看板",
        icon = Icons.Default.Settings
    )

    /** 文章阅读页 */
    data object PostDetail : Screen(
        route = "post_detail?url={url}&title={title}",
        title = "文章阅读",
        icon = Icons.Default.Article
    ) {
        /**
         * Both values are encoded because a raw URL contains characters like ? and & that would
         * otherwise split the query into extra arguments or cut the url short.
         */
        fun createRoute(url: String, title: String): String {
            return "post_detail?url=${android.net.Uri.encode(url)}&title=${android.net.Uri.encode(title)}"
        }
    }

    /** Halo 后台管理 */
    data object HaloConsole : Screen(
        route = "halo_console?initialPath={initialPath}",
        title = "后台管理",
        icon = Icons.Default.Dashboard
    ) {
        /**
         * The default yields initialPath=%2Fconsole, because encoding also turns slashes into %2F
         * so the whole path stays one argument value.
         */
        fun createRoute(initialPath: String = "/console"): String {
            return "halo_console?initialPath=${android.net.Uri.encode(initialPath)}"
        }
    }

    /** 全局搜索页 */
    data object UnifiedSearch : Screen(
        route = "unified_search",
        title = "全局搜索",
        icon = Icons.Default.Settings
    )
}
