/*
 * Builds the notice admin card's preview section: a header row with a title and a button, then a
 * bordered, rounded surface that shows the live notice preview. Five notice fields arrive as State
 * holders and go to NoticeLivePreview unread. The result of that call is invoked at once inside
 * the surface. The only state this code writes is showLivePreviewModal, which the button sets to
 * true. Nothing here ever sets it back to false.
 */
package online.rendatra.hub.ui.notice

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The ColumnScope receiver means this can only be called from inside a Column's content lambda.
 */
@Composable
fun ColumnScope.NoticeAdminCardContent(
    showLivePreviewModal: MutableState<Boolean>,
    imageUrl: State<String>,
    title: State<String>,
    content: State<String>,
    actionUrl: State<String>,
    actionText: State<String>
) {
    // The 16dp padding insets the whole section, and the 12dp spacing is the gap between the
    // header row and the preview surface.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // SpaceBetween pushes the title to the start and the button to the end, and
        // CenterVertically lines the shorter button up with the title text.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "客户端实时渲染预览",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleSmall
            )
            // The small content padding and the 11sp label keep the button about as tall as the
            // titleSmall heading beside it.
            FilledTonalButton(
                onClick = {
                    showLivePreviewModal.value = true
                },
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)
            ) { Text("弹窗预览", fontSize = 11.sp) }
        }
        // The border modifier and the surface shape both use a 16dp radius, so the outline follows
        // the surface's rounded corners. The positional arguments are shape and colour, and the
        // tonal elevation tints the surface slightly.
        Surface(
            Modifier
                .fillMaxWidth()
                .border(
                    1.dp,
                    MaterialTheme.colorScheme.outlineVariant,
                    RoundedCornerShape(16.dp)
                ), RoundedCornerShape(16.dp), MaterialTheme.colorScheme.surface, tonalElevation = 2.dp
        ) {
            // States are passed through unread, so the body recomposes on its own when a field
            // changes, and this preview matches what NoticeLivePreview renders.
            NoticeLivePreview(
                imageUrl,
                title,
                content,
                actionUrl,
                actionText
            )()
        }
    }
}
