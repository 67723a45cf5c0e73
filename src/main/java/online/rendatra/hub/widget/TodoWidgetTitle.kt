package online.rendatra.hub.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceTheme
import androidx.glance.layout.RowScope
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle

/** Title row content of the todo widget. */
val todoWidgetTitle: @Composable RowScope.() -> Unit =
    {
        Text(
            text = "待办事项",
            style =
                TextStyle(
                    color = GlanceTheme.colors.primary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                ),
        )
    }
