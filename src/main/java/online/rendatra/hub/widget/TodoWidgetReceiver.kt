package online.rendatra.hub.widget

import android.content.Context
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/** Receiver that hosts the [TodoGlanceWidget]. */
class TodoWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = TodoGlanceWidget()

    /** The first widget placed starts the periodic refresh (the provider's updatePeriodMillis is 0). */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        val work = PeriodicWorkRequestBuilder<TodoSyncWorker>(30, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // KEEP leaves an already-enqueued job and its schedule untouched, so enabling again does
        // not reset the 30-minute timer.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(SYNC_WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, work)
    }

    /** The last widget removed stops it. */
    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        WorkManager.getInstance(context).cancelUniqueWork(SYNC_WORK_NAME)
    }

    companion object {
        /**
         * The key for both enqueue and cancel; the two must use the same name.
         */
        const val SYNC_WORK_NAME = "TodoWidgetSync"
    }
}
