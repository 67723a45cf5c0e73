/*
 * NOT YET BUILT - temporary, like ui/navigation/PendingScreens.kt: a stand-in for TodoGlanceWidget
 * (the widget issue, T5), which TodoRepository refreshes after each change. It renders nothing. It
 * goes when the real TodoGlanceWidget joins the build.
 */
package online.rendatra.hub.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget

class TodoGlanceWidget : GlanceAppWidget() {
    override suspend fun provideGlance(context: Context, id: GlanceId) {}
}
