package online.rendatra.hub

import android.content.Intent
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** S1: NAVIGATE_TO=todo (from notifications and alarms) selects the Todo tab, also when running. */
@RunWith(RobolectricTestRunner::class)
class NavigateToTodoTest {
    /**
     * An empty rule launches nothing and attaches to the Compose content of the activity that the
     * test builds itself.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun navigateToTodoSelectsFirstTabEachTime() {
        val controller = Robolectric.buildActivity(
            MainActivity::class.java,
            Intent().putExtra("NAVIGATE_TO", "todo"),
        ).setup()
        try {
            compose.onNode(hasText("待办") and isSelectable()).assertIsSelected()
            repeat(2) {
                compose.onNode(hasText("设置") and isSelectable()).performClick()
                compose.onNode(hasText("设置") and isSelectable()).assertIsSelected()
                controller.newIntent(Intent().putExtra("NAVIGATE_TO", "todo"))
                compose.onNode(hasText("待办") and isSelectable()).assertIsSelected()
            }
        } finally {
            // Runs in finally so the activity is torn down even when an assertion fails.
            controller.pause().stop().destroy()
        }
    }
}
