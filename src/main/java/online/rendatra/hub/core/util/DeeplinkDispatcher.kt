/*
 * Carries out a notice action's link: hub://tab/{todo|memos|blog|settings} selects that main tab,
 * an http(s) link opens in the browser. Other links are ignored.
 */
package online.rendatra.hub.core.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.navigation.NavController

object DeeplinkDispatcher {
    private val TABS = listOf("todo", "memos", "blog", "settings")

    fun dispatch(context: Context, navController: NavController, url: String, onSelectTab: (Int) -> Unit) {
        val uri = Uri.parse(url.trim())
        when (uri.scheme?.lowercase()) {
            "hub" -> {
                val tab = TABS.indexOf(uri.pathSegments.firstOrNull()?.lowercase())
                if (uri.host == "tab" && tab >= 0) onSelectTab(tab)
            }
            "http", "https" -> try {
                context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (e: Exception) {
                Log.w("DeeplinkDispatcher", "no app opens $url", e)
            }
        }
    }
}
