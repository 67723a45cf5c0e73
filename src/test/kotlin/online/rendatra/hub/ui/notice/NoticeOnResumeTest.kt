/*
 * Publishes notices through NoticeStandIn, then launches MainActivity with Robolectric and checks
 * what the app shows on start. The server is reset both before and after each test, so published
 * notices never reach another test. Each activity is built by hand and destroyed in a finally
 * block, so a failed wait still tears it down. The banner test turns off the Compose clock's
 * auto-advance and steps it by hand, so the eight-second close is checked at 7 and 8.5 seconds
 * without real waiting.
 */
package online.rendatra.hub.ui.notice

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import online.rendatra.hub.MainActivity
import online.rendatra.hub.standIn
import online.rendatra.hub.waitForText
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** S2: a published notice shows on resume in its form; its action dispatches; frequency rules hold. */
@RunWith(RobolectricTestRunner::class)
class NoticeOnResumeTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun takeNoticesOffline() {
        standIn("/reset")
    }

    @Before
    fun reset() {
        standIn("/reset")
    }

    @Test
    fun dialogActionSwitchesToMemosAndOnceNoticeShowsOnce() {
        // Priority 200 outranks 100, so the ONCE dialog is shown first.
        NoticeStandIn.publish("只展示一次", "DIALOG", "ONCE", "hub://tab/memos", priority = 200)
        NoticeStandIn.publish("每次都展示", "DIALOG", "ALWAYS", "", priority = 100)
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.waitForText("只展示一次")
        compose.onNodeWithText("前往日记页").performClick()
        compose.onNode(hasText("日记") and isSelectable()).assertIsSelected()
        compose.onNodeWithText("只展示一次").assertDoesNotExist()
        // The first activity is destroyed before the second starts, so only one of them fetches
        // notices at a time.
        first.pause().stop().destroy()

        // A new start fetches again: the ONCE notice was acted on, so the lower ALWAYS one shows.
        val second = Robolectric.buildActivity(MainActivity::class.java).setup()
        try {
            compose.waitForText("每次都展示")
            compose.onNodeWithText("只展示一次").assertDoesNotExist()
        } finally {
            second.pause().stop().destroy()
        }
    }

    @Test
    fun bannerClosesAfterEightSeconds() {
        NoticeStandIn.publish("顶部横幅", "BANNER", "ALWAYS", "")
        // With auto-advance off, Compose time moves only when the test advances it.
        compose.mainClock.autoAdvance = false
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        try {
            // Each poll advances one frame so the composition can run until the banner first
            // appears; the times below count from that frame.
            compose.waitUntil(10_000) {
                compose.mainClock.advanceTimeByFrame()
                compose.onAllNodesWithText("顶部横幅").fetchSemanticsNodes().isNotEmpty()
            }
            // At 7 seconds the banner is still shown, and at 8.5 seconds it is gone, bracketing
            // the eight-second close.
            compose.mainClock.advanceTimeBy(7_000)
            compose.onNodeWithText("顶部横幅").assertExists()
            compose.mainClock.advanceTimeBy(1_500)
            compose.onNodeWithText("顶部横幅").assertDoesNotExist()
        } finally {
            controller.pause().stop().destroy()
        }
    }
}
