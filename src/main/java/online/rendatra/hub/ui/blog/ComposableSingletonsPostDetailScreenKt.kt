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
object ComposableSingletonsPostDetailScreenKt {
    /**
     * Each field wraps its content in one composable lambda instance created once, so every call
     * site reuses the same object instead of allocating a new lambda on each recomposition.
     */
    @JvmField
    var lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(
        854585293,
        false,
        PostDetailScreenLambda1
    ) as Function2<Composer, Int, Unit>

    /**
     * The integer passed first is the key Compose uses to identify this lambda's group, so each
     * field needs its own distinct value.
     */
    @JvmField
    var lambda_2: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1614106527,
        false,
        PostDetailScreenLambda2
    ) as Function2<Composer, Int, Unit>

    @JvmField
    var lambda_3: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1229559388,
        false,
        PostDetailScreenLambda3
    ) as Function2<Composer, Int, Unit>

    /**
     * The false argument marks the lambda as not tracked, since its content never reads captured
     * state that could change.
     */
    @JvmField
    var lambda_4: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1498893829,
        false,
        PostDetailScreenLambda4
    ) as Function2<Composer, Int, Unit>

    /**
     * Unlike the others, this one takes a RowScope receiver, so it can only be used as row content
     * such as a button body.
     */
    @JvmField
    var lambda_5: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1920083218,
        false,
        PostDetailScreenLambda5
    ) as Function3<RowScope, Composer, Int, Unit>

    internal fun getLambda_1(): Function2<Composer, Int, Unit> {
        return lambda_1
    }

    internal fun getLambda_2(): Function2<Composer, Int, Unit> {
        return lambda_2
    }

    internal fun getLambda_3(): Function2<Composer, Int, Unit> {
        return lambda_3
    }

    internal fun getLambda_4(): Function2<Composer, Int, Unit> {
        return lambda_4
    }

    internal fun getLambda_5(): Function3<RowScope, Composer, Int, Unit> {
        return lambda_5
    }
}

// The top bar's three icon contents (back, edit, share), in the form of PostDetailScreenLambda4.
internal val PostDetailScreenLambda1: @Composable () -> Unit = { Icon(Icons.Default.ArrowBack, contentDescription = "返回") }
internal val PostDetailScreenLambda2: @Composable () -> Unit = { Icon(Icons.Default.Edit, contentDescription = "编辑文章") }
internal val PostDetailScreenLambda3: @Composable () -> Unit = { Icon(Icons.Default.Share, contentDescription = "分享") }
