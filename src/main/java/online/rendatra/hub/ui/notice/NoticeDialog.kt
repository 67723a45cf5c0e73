/*
 * Shows a notice in one of three Compose containers, chosen from its type string, and fills each
 * container with the same body: an optional cropped image, a bold title, scrollable Markdown text
 * and a row of action buttons. The dialog and the bottom sheet can be closed by back press, by
 * tapping outside or by sheet gestures. The banner is a non-focusable popup that closes itself
 * after a fixed delay. Every container passes the same two callbacks down to the body, and the
 * Markdown text is cleaned once per content change before it is rendered.
 */
package online.rendatra.hub.ui.notice

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import coil3.compose.AsyncImage
import com.mikepenz.markdown.m3.Markdown
import java.util.Locale
import kotlinx.coroutines.delay
import online.rendatra.hub.data.model.NoticeActionDto
import online.rendatra.hub.data.model.NoticeDto

/**
 * 将公告类型字符串解析为展示方式；无法识别时回退为 DIALOG。
 */
fun resolveNoticePresentationType(rawType: String?): NoticePresentationType =
    when (rawType?.trim()?.uppercase(Locale.ROOT)) {
        "BOTTOM_SHEET" -> NoticePresentationType.BOTTOM_SHEET
        "BANNER" -> NoticePresentationType.BANNER
        else -> NoticePresentationType.DIALOG
    }

/**
 * 按公告类型以对话框、底部弹窗或顶部横幅的形式展示公告。
 */
@Composable
fun NoticeDialog(
    notice: NoticeDto,
    onActionClick: (NoticeActionDto) -> Unit,
    onDismissRequest: () -> Unit,
) {
    // The resolver trims and uppercases with Locale.ROOT, so " banner " selects BANNER, while null
    // or unknown values such as "popup" fall back to DIALOG.
    when (resolveNoticePresentationType(notice.type)) {
        NoticePresentationType.DIALOG -> {
            Dialog(
                onDismissRequest = onDismissRequest,
                properties = DialogProperties(
                    dismissOnBackPress = true,
                    dismissOnClickOutside = true,
                    usePlatformDefaultWidth = false,
                ),
            ) {
                // usePlatformDefaultWidth = false lifts the platform width cap so
                // fillMaxWidth(0.92f) applies. Because the padding sits inside the 580dp cap, the
                // visible card is at most 532dp tall.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth(0.92f)
                        .heightIn(max = 580.dp)
                        // 上下预留 24dp 边距
                        .padding(vertical = 24.dp),
                    shape = RoundedCornerShape(24.dp),
                    color = MaterialTheme.colorScheme.surface,
                    tonalElevation = 6.dp,
                ) {
                    NoticeBodyContent(
                        dto = notice,
                        imageHeight = 160.dp,
                        onActionClick = onActionClick,
                        onDismissRequest = onDismissRequest,
                        modifier = Modifier.padding(20.dp),
                    )
                }
            }
        }
        NoticePresentationType.BOTTOM_SHEET -> {
            // skipPartiallyExpanded = true opens the sheet straight to full height, with no
            // half-height stop.
            val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
            ModalBottomSheet(
                onDismissRequest = onDismissRequest,
                sheetState = sheetState,
                shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
            ) {
                // The 560dp cap bounds the body column so the weighted Markdown box scrolls
                // instead of growing, and navigationBarsPadding keeps the buttons above the system
                // navigation bar.
                NoticeBodyContent(
                    dto = notice,
                    imageHeight = 130.dp,
                    onActionClick = onActionClick,
                    onDismissRequest = onDismissRequest,
                    modifier = Modifier
                        .fillMaxWidth()
                        // 限制面板最大高度
                        .heightIn(max = 560.dp)
                        .navigationBarsPadding()
                        .padding(start = 20.dp, end = 20.dp, bottom = 24.dp),
                )
            }
        }
        NoticePresentationType.BANNER -> {
            // 横幅 8 秒后自动关闭
            LaunchedEffect(notice.id, notice.type) {
                // The effect is keyed on id and type, so the 8000 ms timer restarts when another
                // notice or type is shown. It is cancelled if the banner leaves composition first.
                delay(8_000)
                onDismissRequest()
            }
            // With focus off and both dismiss flags off, back presses and outside taps reach the
            // screen underneath. Only the timer or a button closes the banner.
            Popup(
                alignment = Alignment.TopCenter,
                properties = PopupProperties(
                    focusable = false,
                    dismissOnBackPress = false,
                    dismissOnClickOutside = false,
                ),
            ) {
                // statusBarsPadding comes first so the card starts below the status bar. The 260dp
                // cap is the tightest of the three containers, so banner text starts scrolling
                // soonest.
                Surface(
                    modifier = Modifier
                        .statusBarsPadding()
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                        .fillMaxWidth()
                        .heightIn(max = 260.dp),
                    shape = RoundedCornerShape(18.dp),
                    color = MaterialTheme.colorScheme.surfaceContainerHigh,
                    tonalElevation = 6.dp,
                    shadowElevation = 8.dp,
                    border = BorderStroke(
                        width = 1.dp,
                        color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.6f),
                    ),
                ) {
                    NoticeBodyContent(
                        dto = notice,
                        imageHeight = 100.dp,
                        onActionClick = onActionClick,
                        onDismissRequest = onDismissRequest,
                        modifier = Modifier.padding(16.dp),
                    )
                }
            }
        }
    }
}

/**
 * Lays out the shared notice body. Callers pass image heights of 160, 130 or 100 dp and supply
 * padding and height limits through the modifier.
 */
@Composable
private fun NoticeBodyContent(
    dto: NoticeDto,
    imageHeight: Dp,
    onActionClick: (NoticeActionDto) -> Unit,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A null, empty or whitespace-only imageUrl skips both the image and its 14dp spacer, so
        // the title becomes the first item.
        if (!dto.imageUrl.isNullOrBlank()) {
            AsyncImage(
                model = dto.imageUrl,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(imageHeight)
                    .clip(RoundedCornerShape(16.dp)),
                contentScale = ContentScale.Crop,
            )
            Spacer(Modifier.height(14.dp))
        }

        Text(
            text = dto.title,
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 24.sp,
        )

        Spacer(Modifier.height(12.dp))

        // Keying on the content string means the regex cleanup reruns only when the text changes,
        // not on every recomposition.
        val markdownText = remember(dto.content) {
            formatNoticeMarkdown(dto.content)
        }

        // 正文区域可滚动：weight(fill = false) + verticalScroll，避免正文过长撑爆整个面板
        Box(
            modifier = Modifier
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState()),
            contentAlignment = Alignment.TopStart,
        ) {
            Markdown(
                content = markdownText,
                modifier = Modifier.fillMaxWidth(),
            )
        }

        Spacer(Modifier.height(20.dp))

        // The actions row sits below the weighted scroll box, so it stays visible however long the
        // text is.
        NoticeActionsRow(
            actions = dto.actions,
            onActionClick = onActionClick,
            onDismissRequest = onDismissRequest,
        )
    }
}

@Composable
private fun NoticeActionsRow(
    actions: List<NoticeActionDto>,
    onActionClick: (NoticeActionDto) -> Unit,
    onDismissRequest: () -> Unit,
) {
    // With no actions, a single full-width confirm button calls onDismissRequest, and the early
    // return skips the Row.
    if (actions.isEmpty()) {
        Button(
            onClick = onDismissRequest,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("确定")
        }
        return
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each button gets weight 1f, so three actions each take a third of the width minus the
        // 10dp gaps. isPrimary picks a filled button with bold text or an outlined one. A tap only
        // calls onActionClick and does not dismiss.
        actions.forEach { action ->
            if (action.isPrimary) {
                Button(
                    onClick = { onActionClick(action) },
                    modifier = Modifier.weight(1f),
                ) {
                    Text(action.text, fontWeight = FontWeight.Bold)
                }
            } else {
                OutlinedButton(
                    onClick = { onActionClick(action) },
                    modifier = Modifier.weight(1f),
                ) {
                    Text(action.text)
                }
            }
        }
    }
}

/**
 * 公告文本与链接清洗：
 *
 * - 跳过 http/https URL 中的 `/n` 信息
 * - 处理转义序列（字面 `\n`、`\r\n`）
 * - 处理独立的 `/n` 标记（前后非字母数字）
 */
private fun formatNoticeMarkdown(rawContent: String): String {
    // URLs are swapped for indexed placeholders first so a "/n" inside a link (for example a path
    // like "/news") is never turned into a line break; placeholders are restored after all
    // replacements.
    // A backslash ends the URL, so a literal "\\n" right after a link still becomes a line break.
    val urlRegex = Regex("https?://[^\\s\\\\]+")
    val urlMap = mutableListOf<String>()
    var tempContent = rawContent.replace(urlRegex) { m ->
        val idx = urlMap.size
        urlMap.add(m.value)
        "__URL_PLACEHOLDER_${idx}__"
    }
    // The literal two-escape "\r\n" pair is replaced before the lone "\n" escape. If the order
    // were reversed, a stray backslash-r would be left in front of the new break. Real CRLF pairs
    // are then reduced to a single LF.
    tempContent = tempContent.replace("\\r\\n", "\n")
        .replace("\\n", "\n")
        .replace("\r\n", "\n")
    // The lookahead only checks the character after the marker: "a/n b" becomes "a", a line break
    // and " b", while "/name" and "/n_x" stay as they are. Placeholders contain no slash, so they
    // pass through unchanged.
    tempContent = tempContent.replace(Regex("""/n(?![a-zA-Z0-9_])"""), "\n")
    // Every placeholder is replaced with its saved URL in index order, which restores the original
    // links exactly after all line-break rewriting.
    urlMap.forEachIndexed { index, url ->
        tempContent = tempContent.replace("__URL_PLACEHOLDER_${index}__", url)
    }
    return tempContent
}
