package online.rendatra.hub

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.performClick
import coil3.SingletonImageLoader
import java.io.File
import kotlinx.coroutines.Dispatchers
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start command (README): HubApplication + MainActivity under Robolectric, against the
 * stand-in servers; lets each main tab load and writes it to target/screens/<n>-<tab>.png.
 * Not part of the test suite (the name does not end in Test); run with -Dtest=StartScreens.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartScreens {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun writeEachMainTab() {
        // Coil decodes the blog's covers off the main thread, which can abort the JVM under Robolectric's
        // native graphics (coil-kt/coil#3049); here the app's image loader decodes on the main thread.
        val app = compose.activity.application as HubApplication
        SingletonImageLoader.setUnsafe { app.newImageLoader(it).newBuilder().decoderCoroutineContext(Dispatchers.Main.immediate).build() }
        listOf("todo" to "待办", "memos" to "日记", "blog" to "博客", "settings" to "设置")
            .forEachIndexed { index, (name, label) ->
                compose.onNode(hasText(label) and isSelectable()).performClick()
                compose.waitForIdle()
                Thread.sleep(3_000) // let the tab's server calls come back
                compose.waitForIdle()
                val view = compose.activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                val out = File("target/screens/$index-$name.png")
                out.parentFile!!.mkdirs()
                out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("screen: ${out.absolutePath}")
            }
    }
}
