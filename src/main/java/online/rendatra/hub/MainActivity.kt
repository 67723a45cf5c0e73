/*
 * The launcher activity: hosts the navigation shell HubApp in the app theme. Notifications and
 * alarms open it with NAVIGATE_TO="todo", which selects the Todo tab (index 0), also when the
 * activity is already running (onNewIntent).
 */
package online.rendatra.hub

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import okhttp3.OkHttpClient
import online.rendatra.hub.ui.navigation.HubApp
import online.rendatra.hub.ui.theme.LiukoushuiHubTheme

@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {
    @Inject lateinit var okHttpClient: OkHttpClient

    private var tabSelection by mutableStateOf<Int?>(null)

    // Counts NAVIGATE_TO requests that arrive while running: HubApp takes a tab request only when
    // it is composed anew, so each request starts it again (back on the main pager).
    private var navigateRequests by mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tabSelection = tabFor(intent)
        setContent {
            LiukoushuiHubTheme {
                key(navigateRequests) {
                    HubApp(externalTabSelection = tabSelection)
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        tabFor(intent)?.let {
            tabSelection = it
            navigateRequests++
        }
    }

    private fun tabFor(intent: Intent?): Int? =
        when (intent?.getStringExtra("NAVIGATE_TO")) {
            "todo" -> 0
            else -> null
        }
}
