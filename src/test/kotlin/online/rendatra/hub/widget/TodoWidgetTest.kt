package online.rendatra.hub.widget

import android.appwidget.AppWidgetHostView
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView
import androidx.glance.ExperimentalGlanceApi
import androidx.glance.appwidget.compose
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import kotlinx.coroutines.runBlocking
import online.rendatra.hub.HubApplication
import online.rendatra.hub.core.datastore.TokenManager
import online.rendatra.hub.standIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** T5: TodoSyncWorker pulls the todos from Vikunja and the widget lists the open ones. */
@OptIn(ExperimentalGlanceApi::class)
@RunWith(RobolectricTestRunner::class)
class TodoWidgetTest {
    private val app = ApplicationProvider.getApplicationContext<HubApplication>()

    @Before
    fun setUp() {
        standIn("/reset")
        TokenManager.getInstance()!!.cachedVikunjaToken = "test-token"
    }

    @Test
    fun widgetShowsOpenTodosAfterSync() {
        // With no sync run yet, the widget must show its empty-state text.
        assertTrue(widgetTexts().contains("暂无待办"))
        assertEquals(ListenableWorker.Result.success(), runSync())
        val texts = widgetTexts()
        assertTrue(texts.containsAll(listOf("待办事项", "Submit the lab report", "Book the Sunday train ticket", "Read the coroutine guide")))
        assertTrue("Renew the site certificate" !in texts)
    }

    @Test
    fun syncRetriesWhileVikunjaIsDownAndKeepsTheList() {
        // Fills the widget's data first, so the later retry has a list to keep.
        runSync()
        standIn("/down?hosts=todo.personal-site.example")
        assertEquals(ListenableWorker.Result.retry(), runSync())
        // A retry result must leave the previously synced rows in place.
        assertTrue(widgetTexts().contains("Submit the lab report"))
    }

    private fun runSync(): ListenableWorker.Result = runBlocking {
        // The app's workerFactory builds the worker instead of the default factory, and doWork
        // runs directly with no WorkManager scheduling.
        TestListenableWorkerBuilder<TodoSyncWorker>(app).setWorkerFactory(app.workerFactory).build().doWork()
    }

    /** Renders the widget as a launcher would (its list needs a widget host view) and collects its texts. */
    private fun widgetTexts(): List<String> = runBlocking {
        // compose produces RemoteViews, and apply inflates them into the host view, giving an
        // ordinary View tree to walk.
        val root = TodoGlanceWidget().compose(app).apply(app, AppWidgetHostView(app))
        // List rows are not children of the AdapterView, so each row is built from its adapter and
        // walked like any other view.
        fun walk(v: View): List<String> = when (v) {
            is TextView -> listOf(v.text.toString())
            is AdapterView<*> -> (0 until v.adapter.count).flatMap { walk(v.adapter.getView(it, null, v)) }
            is ViewGroup -> (0 until v.childCount).flatMap { walk(v.getChildAt(it)) }
            else -> emptyList()
        }
        walk(root)
    }
}
