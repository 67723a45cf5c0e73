package online.rendatra.hub.ui.todo

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import online.rendatra.hub.core.notification.TodoNotificationHelper
import online.rendatra.hub.core.util.AutoStartHelper

/**
 * The dialog flag is only ever set to true here, so closing the dialog is left to whoever shows
 * it; exactAlarmGranted is only read, never written.
 */
internal class TodoDashboardHeaderContent(
    private val viewModel: TodoViewModel,
    private val showClearDeadLetterDialog: MutableState<Boolean>,
    private val context: Context,
    private val deadLetterCount: State<Int>,
    private val exactAlarmGranted: MutableState<Boolean>,
    private val pendingSyncCount: State<Int>,
    private val undeliveredReminderCount: State<Int>,
    private val deferredReminderCount: State<Int>,
    private val weather: State<String>,
) {
    /**
     * As an extension on LazyItemScope, this can only be called inside a lazy list item block.
     */
    @Composable
    fun LazyItemScope.Content() {
        // Header area: today date + weather + DeadLetter + pending sync
        Column(modifier = Modifier
            .fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start) {
            DashboardBanners(
                deadLetterCount = deadLetterCount.value,
                exactAlarmGranted = exactAlarmGranted.value,
                pendingSyncCount = pendingSyncCount.value,
                onRetryDeadLetters = { viewModel.retryDeadLetters() },
                onClearDeadLetters = { showClearDeadLetterDialog.value = true },
                onOpenExactAlarmSetting = {
                    AutoStartHelper.openExactAlarmSetting(context)
                },
                undeliveredReminderCount = undeliveredReminderCount.value,
                deferredReminderCount = deferredReminderCount.value,
                onOpenNotificationSetting = {
                    AutoStartHelper.openAppNotificationSettings(context)
                },
                onClearUndeliveredReminders = {
                    TodoNotificationHelper.clearUndeliveredReminders(context)
                },
            )

            // SpaceBetween puts the date at the start and the chip at the end; with no chip, the
            // date sits alone at the start.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = viewModel.todayDate,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontWeight = FontWeight.Medium
                )

                // An empty or blank weather string hides the chip, which also removes the only tap
                // target here for a forced weather reload.
                if (weather.value.isNotBlank()) {
                    SuggestionChip(
                        onClick = { viewModel.loadWeather(forceRefresh = true) },
                        label = todoDashboardWeatherLabel(weather),
                        icon = todoDashboardChipIcon()
                    )
                }
            }

        }
    }
}
