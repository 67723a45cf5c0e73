/*
 * Robolectric tests that launch MainActivity and find each tab as a selectable node carrying its
 * label. One test expects all four tabs to be shown with 待办 selected at start. The other expects a
 * back press on another tab to select 待办 again, where the test treats selection as enough and does
 * not check whether the activity finishes.
 */
package online.rendatra.hub

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** S1: the app starts on the real HubApplication (Hilt) into the four-tab pager. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val tabs = listOf("待办", "日记", "博客", "设置")

    @Test
    fun startsOnTodoTabWithFourTabBar() {
        tabs.forEach { compose.onNode(hasText(it) and isSelectable()).assertIsDisplayed() }
        compose.onNode(hasText("待办") and isSelectable()).assertIsSelected()
    }

    @Test
    fun backOnAnotherTabReturnsToFirstTab() {
        compose.onNode(hasText("博客") and isSelectable()).performClick()
        compose.onNode(hasText("博客") and isSelectable()).assertIsSelected()
        // The press goes through the activity's OnBackPressedDispatcher on the UI thread, as that
        // dispatcher expects main-thread calls.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.onNode(hasText("待办") and isSelectable()).assertIsSelected()
    }
}
