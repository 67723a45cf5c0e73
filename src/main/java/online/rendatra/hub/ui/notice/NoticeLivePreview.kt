/*
 * Renders a read-only preview of a notice card from five string State holders, so the preview
 * recomposes whenever any of them changes. A cropped banner image appears only when the image URL
 * is set, followed by a bold title, a Markdown body in a scrolling box capped at 140dp, and a
 * right-aligned row of buttons. When the title, body or action text is blank, fixed placeholder
 * strings are shown instead.
 */
package online.rendatra.hub.ui.notice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.mikepenz.markdown.m3.Markdown

/**
 * The class keeps State references rather than plain strings, and reads .value inside invoke, so
 * an editor that updates those states refreshes the preview without building a new object.
 */
internal class NoticeLivePreview(
    private val imageUrl: State<String>,
    private val title: State<String>,
    private val content: State<String>,
    private val actionUrl: State<String>,
    private val actionText: State<String>,
) {
    /**
     * The operator form lets a caller render the preview by calling the instance like a composable
     * function.
     */
    @Composable
    operator fun invoke() {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // isNotBlank treats a whitespace-only URL such as "  " as empty, so no image slot is
            // reserved.
            if (imageUrl.value.isNotBlank()) {
                AsyncImage(
                    model = imageUrl.value,
                    contentDescription = null,
                    modifier = Modifier.fillMaxWidth().height(110.dp).clip(RoundedCornerShape(12.dp)),
                    contentScale = ContentScale.Crop,
                )
            }
            Text(
                if (title.value.isBlank()) "（公告标题预览）" else title.value,
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
            )
            // heightIn(max) together with verticalScroll makes a long body scroll inside 140dp
            // instead of pushing the buttons down, while a short body keeps its natural height.
            Box(
                modifier = Modifier.fillMaxWidth().heightIn(max = 140.dp).verticalScroll(rememberScrollState()),
                contentAlignment = Alignment.TopStart,
            ) {
                Markdown(if (content.value.isBlank()) "（公告正文预览）" else content.value)
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (actionUrl.value.isNotBlank()) {
                    // Preview only: the button does nothing here
                    TextButton(onClick = {}) {
                        Text(
                            "按钮动作：跳转 Web 页面",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    // The spacer sits inside the branch, so the 6dp gap exists only when two
                    // buttons share the row.
                    Spacer(modifier = Modifier.width(6.dp))
                }
                Button(onClick = {}) {
                    // ifBlank uses the same blank test as the title and body checks, so empty or
                    // whitespace-only text shows the default label.
                    Text(actionText.value.ifBlank { "我知道了" })
                }
            }
        }
    }
}
