/*
 * The sheet ShareTargetActivity shows for shared text or one image: save it as a memo (with a
 * visibility) or as a todo (priority and due date). Saving waits for the activity's callback; a
 * false keeps the sheet open for another try, a true is followed by the activity finishing.
 */
package online.rendatra.hub.ui.share

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import online.rendatra.hub.ui.memos.VisibilityChips
import online.rendatra.hub.ui.todo.PRIORITY_LABELS

@Composable
fun ShareTargetBottomSheet(
    sharedText: String,
    sharedImageUri: Uri?,
    onDismiss: () -> Unit,
    onSave: (content: String, visibility: String, callback: (Boolean) -> Unit) -> Unit,
    onSaveTodo: (title: String, description: String, priority: Int, dueDate: String?, callback: (Boolean) -> Unit) -> Unit,
) {
    var asTodo by remember { mutableStateOf(false) }
    var text by remember { mutableStateOf(sharedText) }
    val visibility = remember { mutableStateOf("PRIVATE") }
    var description by remember { mutableStateOf("") }
    var priority by remember { mutableIntStateOf(0) }
    var dueDate by remember { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }
    val done: (Boolean) -> Unit = { saving = false }
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(
            Modifier.padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                FilterChip(selected = !asTodo, onClick = { asTodo = false }, label = { Text("存为日记") })
                FilterChip(selected = asTodo, onClick = { asTodo = true }, label = { Text("存为待办") })
            }
            OutlinedTextField(text, { text = it }, Modifier.fillMaxWidth(), label = { Text(if (asTodo) "标题" else "内容") })
            if (asTodo) {
                OutlinedTextField(description, { description = it }, Modifier.fillMaxWidth(), label = { Text("描述") })
                OutlinedTextField(
                    dueDate, { dueDate = it }, Modifier.fillMaxWidth(), singleLine = true,
                    label = { Text("截止时间") }, placeholder = { Text("YYYY-MM-DD HH:mm") }
                )
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    PRIORITY_LABELS.forEachIndexed { index, label ->
                        FilterChip(selected = priority == index, onClick = { priority = index }, label = { Text(label) })
                    }
                }
            } else {
                if (sharedImageUri != null) Text("附带 1 张图片")
                VisibilityChips(visibility)
            }
            Button(
                enabled = !saving && (text.isNotBlank() || !asTodo && sharedImageUri != null),
                onClick = {
                    saving = true
                    if (asTodo) onSaveTodo(text.trim(), description.trim(), priority, dueDate.trim().ifBlank { null }, done)
                    else onSave(text.trim(), visibility.value, done)
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text(if (saving) "保存中…" else "保存") }
        }
    }
}
