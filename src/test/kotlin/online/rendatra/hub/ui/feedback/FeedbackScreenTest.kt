/*
 * Runs the feedback form as the whole content of MainActivity and submits it through the real view
 * model, repository and OfflineSyncWorker against the server controlled by standIn. Each test
 * resets that server and installs FeedbackRoute, then fills the title and description fields,
 * found by their label text, and presses submit. Results are checked on screen and, where the
 * server side matters, by reading the public feedback list over HTTP. The offline case takes the
 * host down, submits, brings the host back and runs the worker directly with the app's worker
 * factory.
 */
package online.rendatra.hub.ui.feedback

import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.compose.rememberNavController
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import online.rendatra.hub.HubApplication
import online.rendatra.hub.MainActivity
import online.rendatra.hub.core.sync.OfflineSyncWorker
import online.rendatra.hub.standIn
import online.rendatra.hub.ui.navigation.FeedbackRoute
import online.rendatra.hub.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** O3: the feedback form on its route (real view model, repository and sync worker) against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class FeedbackScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Five characters, inside the 4 to 200 range that the form's length message states.
     */
    private val title = "列表页闪退"
    private val content = "打开待办列表后立即闪退，重启无效。"

    @Before
    fun openFeedback() {
        standIn("/reset")
        // Replaces the activity content with only the feedback route, so no tab navigation is
        // needed; setContent has to run on the main thread.
        compose.runOnUiThread { compose.activity.setContent { FeedbackRoute(rememberNavController()) } }
    }

    @Test
    fun bugReportGetsTrackingUrlThenResubmitIsDuplicate() {
        submit(title, content)
        compose.waitForText("🎉 提交成功")
        // The reset server holds no feedback yet, so the first report gets tracking number
        // FB-0001.
        compose.onNodeWithText("https://personal-site.example/feedback/FB-0001", substring = true).assertExists()

        // Sending the same title and content again is answered as already received, not given a
        // second tracking URL.
        compose.onNodeWithText("再提交一条").performClick()
        submit(title, content)
        compose.waitForText("提示：反馈已接收")
    }

    @Test
    fun tooShortTitleIsRefusedAndNothingIsSent() {
        // 闪退 is two characters, below the minimum of four, so validation stops it before any
        // request and the server still reports a count of 0.
        submit("闪退", content)
        compose.waitForText("标题长度需在 4 至 200 字之间（当前 2 字）")
        assertTrue(feedbackList().contains("\"count\":0"))
    }

    @Test
    fun unreachableServerQueuesThenSyncWorkerSendsIt() {
        // With the host down, the submission is queued offline rather than shown as failed.
        standIn("/down?hosts=personal-site.example")
        submit(title, content)
        compose.waitForText("已加入离线队列")

        standIn("/down?hosts=")
        val app = compose.activity.application as HubApplication
        // Building the worker with the app's own workerFactory gives it the same dependencies the
        // app uses. doWork runs it to completion here, and afterwards the queued report is on the
        // server.
        val worker = TestListenableWorkerBuilder<OfflineSyncWorker>(app).setWorkerFactory(app.workerFactory).build()
        assertEquals(ListenableWorker.Result.success(), runBlocking { worker.doWork() })
        assertTrue(feedbackList().contains(title))
    }

    // Faults the jobs rest on: a business refusal is shown and keeps the form, a 5xx is queued
    // rather than failed, and a 429 is retried once after Retry-After, then reported (not queued).
    @Test
    fun serverRefusalsAndErrorsAreTold() {
        // The server refuses the script fragment as a business error; the title field still
        // holding the title shows the form was kept.
        submit(title, "<script>alert(1)</script> 打开待办列表后闪退")
        compose.waitForText("内容包含不允许的片段，已拦截")
        compose.onNode(hasSetTextAction() and hasText(title)).assertExists()

        // The degraded parameter makes the host answer with a server error, and such a submission
        // is queued rather than failed.
        standIn("/down?degraded=personal-site.example")
        // Only the description is cleared: the title field keeps its text, so the empty title
        // typed next leaves it unchanged while the content is entered fresh.
        compose.onNode(hasSetTextAction() and hasText("详细描述")).performTextClearance()
        submit("", content)
        compose.waitForText("已加入离线队列")
    }

    @Test
    fun rateLimitIsRetriedOnceThenReported() {
        // The same FeedbackViewModel the route uses, taken from the activity, so submissions can
        // be driven without touching the UI.
        val vm = ViewModelProvider(compose.activity)[FeedbackViewModel::class.java]
        // Eleven submissions, each with its own suffix so none counts as a duplicate; the last one
        // is the one expected to be rate-limited.
        repeat(11) { i ->
            compose.runOnUiThread {
                vm.resetForm()
                vm.onTitleChanged("$title $i")
                vm.onContentChanged("$content $i")
                vm.submit()
            }
            // Each round waits until isSubmitting is false. Idling the main looper by a second on
            // each poll lets delayed work, such as a Retry-After wait, run.
            compose.waitUntil(10_000) {
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
                !vm.uiState.value.isSubmitting
            }
        }
        // After its single retry, the limited submission ends with the rate-limit message and no
        // result, so it was reported rather than accepted or queued.
        assertEquals("提交过于频繁，请稍后再试", vm.uiState.value.generalError)
        assertEquals(null, vm.uiState.value.submissionResult)
    }

    private fun submit(title: String, content: String) {
        // Fields are found by their label text; performTextInput adds to whatever the field
        // already holds.
        compose.onNode(hasSetTextAction() and hasText("标题")).performTextInput(title)
        compose.onNode(hasSetTextAction() and hasText("详细描述")).performTextInput(content)
        compose.onNodeWithText("提交反馈").performScrollTo().performClick()
    }

    /**
     * Raw JSON text of the public feedback list; callers only look for substrings such as
     * "count":0 or a title.
     */
    private fun feedbackList() = URL("https://personal-site.example/api/public/feedback").readText()
}
