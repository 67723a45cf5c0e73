package online.rendatra.hub.core.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import dagger.hilt.android.AndroidEntryPoint
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import online.rendatra.hub.core.database.TodoDao
import online.rendatra.hub.core.database.toDomain

@AndroidEntryPoint(BroadcastReceiver::class)
class BootReceiver : Hilt_BootReceiver() {

    @Inject lateinit var alarmScheduler: TodoAlarmScheduler
    @Inject lateinit var todoDao: TodoDao

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            Intent.ACTION_TIMEZONE_CHANGED,
            Intent.ACTION_TIME_CHANGED,
            TodoAlarmScheduler.ACTION_RESCHEDULE_NEXT_BATCH -> {
                TodoNotificationHelper.createNotificationChannel(context)
                TodoNotificationHelper.createUrgentNotificationChannel(context)

                // The pending result lets onReceive return at once while the coroutine works;
                // finish in the finally block releases it whether the work succeeds, fails or is
                // cancelled.
                val pendingResult = goAsync()
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        val activeTodos = todoDao.getAllTodos()
                            .filter { !it.done }
                            .map { it.toDomain() }
                        alarmScheduler.rescheduleAll(activeTodos)
                        Log.i("BootReceiver", "Rescheduled todo alarms for ${activeTodos.size} active items")
                    } catch (e: CancellationException) {
                        // Rethrown so that cancellation propagates instead of being logged as a
                        // failure.
                        throw e
                    } catch (e: Exception) {
                        Log.e("BootReceiver", "Failed to reschedule todo alarms", e)
                    } finally {
                        pendingResult.finish()
                    }
                }
            }
        }
    }
}
