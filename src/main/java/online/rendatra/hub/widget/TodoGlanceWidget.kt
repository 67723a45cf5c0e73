package online.rendatra.hub.widget

import android.content.Context
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.lazy.LazyColumn
import androidx.glance.appwidget.lazy.items
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.padding
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import online.rendatra.hub.core.database.TodoDao

/** Home-screen widget listing the open todos from Room; TodoSyncWorker refreshes it. */
class TodoGlanceWidget : GlanceAppWidget() {

    /** The widget is built by the system, not by Hilt, so it reaches the graph through this. */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface WidgetEntryPoint {
        /**
         * The tests use this entry point too, to read the widget's database directly.
         */
        fun todoDao(): TodoDao
    }

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val todoDao = EntryPointAccessors.fromApplication(context, WidgetEntryPoint::class.java).todoDao()
        val openTodos = todoDao.getAllTodosFlow().map { list -> list.filter { !it.done } }
        // The first rendering already shows the stored list, not an empty one.
        val initialTodos = openTodos.first()
        provideContent {
            val todos by openTodos.collectAsState(initial = initialTodos)
            GlanceTheme {
                Column(
                    modifier = GlanceModifier.fillMaxSize().background(GlanceTheme.colors.background).padding(12.dp),
                ) {
                    Row(
                        modifier = GlanceModifier.fillMaxWidth().padding(bottom = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        content = todoWidgetTitle,
                    )
                    if (todos.isEmpty()) {
                        Text("暂无待办", style = TextStyle(color = GlanceTheme.colors.onSurfaceVariant, fontSize = 13.sp))
                    } else {
                        LazyColumn {
                            items(todos, itemId = { it.id }) { todo ->
                                Text(
                                    text = todo.title,
                                    maxLines = 1,
                                    style = TextStyle(color = GlanceTheme.colors.onSurface, fontSize = 13.sp),
                                    modifier = GlanceModifier.padding(vertical = 4.dp),
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
