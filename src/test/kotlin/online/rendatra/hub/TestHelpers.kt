/* Shared by the tests: the stand-in's control call and waiting on the Compose tree. */
package online.rendatra.hub

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import java.net.URL
import org.junit.Assert.fail

/** The stand-in's control host (through the test proxy): "/reset", "/down?hosts=a,b&degraded=c", "/down". */
fun standIn(path: String): String = URL("http://standin.control$path").readText()

/** Moves the UI clock on by 500 ms and lets the UI settle. */
fun ComposeTestRule.settle() {
    mainClock.advanceTimeBy(500)
    waitForIdle()
}

/** Settles until the condition holds; fails after about 20 s. */
fun ComposeTestRule.eventually(condition: () -> Boolean) {
    repeat(200) {
        settle()
        if (condition()) return
        Thread.sleep(100)
    }
    fail("condition not met in 20 s")
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    eventually { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
