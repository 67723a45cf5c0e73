/*
 * Draws the memo search result at a given index as a SearchResultCard, using the list, context and
 * tab callback fixed at construction. A tap copies that result's snippet to the clipboard as plain
 * text and shows a short toast. It then calls onNavigateToTab with 1, so the copy happens before
 * the tab switch.
 */
package online.rendatra.hub.ui.search

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import online.rendatra.hub.data.model.SearchResultItem

class MemoResultItemContent(
    private val items: List<SearchResultItem>,
    private val context: android.content.Context,
    private val onNavigateToTab: (Int) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        with(scope) {
            // Indexes items directly, so the caller must pass an index below items.size or this
            // throws IndexOutOfBoundsException.
            val item = items[index]
            SearchResultCard(
                result = item,
                onClick = {
                    val clipboard =
                        context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText("便签内容", item.snippet))
                    Toast.makeText(
                        context,
                        "已复制便签全文，点击底栏可前往浏览",
                        Toast.LENGTH_SHORT
                    ).show()

                    onNavigateToTab(1)
                }
            )
        }
    }
}
