/*
 * Wraps the post detail screen's icon and button-content lambdas in composable lambda instances,
 * which one object holds so that each instance is created once and then shared. Each field is
 * built when the object is first accessed, from a top-level lambda that is declared either here or
 * in its own file. The getters only return the current field, so if a var is reassigned, later
 * callers receive the new value.
 */
package online.rendatra.hub.ui.blog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambda instances used by the post detail screen.
object PostDetailComposableLambdas {
    @JvmField
    var backIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(
        854585293,
        false,
        PostDetailBackIcon
    ) as Function2<Composer, Int, Unit>

    @JvmField
    var editIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1614106527,
        false,
        PostDetailEditIcon
    ) as Function2<Composer, Int, Unit>

    @JvmField
    var shareIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1229559388,
        false,
        PostDetailShareIcon
    ) as Function2<Composer, Int, Unit>

    @JvmField
    var openInBrowserIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1498893829,
        false,
        PostDetailOpenInBrowserIcon
    ) as Function2<Composer, Int, Unit>

    /**
     * Unlike the icons, this content has a RowScope receiver, so it is cast to Function3, with the
     * scope passed ahead of the Composer and flags.
     */
    @JvmField
    var reloadButtonContent: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1920083218,
        false,
        PostDetailReloadButtonContent
    ) as Function3<RowScope, Composer, Int, Unit>

    internal fun getBackIcon(): Function2<Composer, Int, Unit> {
        return backIcon
    }

    internal fun getEditIcon(): Function2<Composer, Int, Unit> {
        return editIcon
    }

    internal fun getShareIcon(): Function2<Composer, Int, Unit> {
        return shareIcon
    }

    internal fun getOpenInBrowserIcon(): Function2<Composer, Int, Unit> {
        return openInBrowserIcon
    }

    internal fun getReloadButtonContent(): Function3<RowScope, Composer, Int, Unit> {
        return reloadButtonContent
    }
}

// The top bar's three icon contents (back, edit, share), in the form of PostDetailOpenInBrowserIcon.
internal val PostDetailBackIcon: @Composable () -> Unit = { Icon(Icons.Default.ArrowBack, contentDescription = "返回") }
/**
 * As with the back icon, each string is passed as contentDescription and becomes the icon's
 * accessibility label.
 */
internal val PostDetailEditIcon: @Composable () -> Unit = { Icon(Icons.Default.Edit, contentDescription = "编辑文章") }
internal val PostDetailShareIcon: @Composable () -> Unit = { Icon(Icons.Default.Share, contentDescription = "分享") }
