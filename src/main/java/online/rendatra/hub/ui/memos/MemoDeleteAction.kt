/*
 * Marks one memo for deletion by writing its name into shared observable state whenever it is
 * invoked.
 */
package online.rendatra.hub.ui.memos

import androidx.compose.runtime.MutableState
import online.rendatra.hub.data.model.MemoDto

internal class MemoDeleteAction(
    private val memo: MemoDto,
    private val memoToDelete: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        memoToDelete.value = memo.name
    }
}
