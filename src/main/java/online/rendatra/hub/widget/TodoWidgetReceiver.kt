package online.rendatra.hub.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

/** Receiver that hosts the [TodoGlanceWidget]. */
class TodoWidgetReceiver : GlanceAppWidgetReceiver() {
    /**
     * One widget instance is created per receiver and reused for all its updates.
     */
    override val glanceAppWidget: GlanceAppWidget = TodoGlanceWidget()
}
