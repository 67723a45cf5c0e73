/*
 * Marks one memo for editing by placing the whole memo into shared observable state when invoked.
 */
package online.rendatra.hub.ui.memos

import androidx.compose.runtime.MutableState
import online.rendatra.hub.data.model.MemoDto

internal class MemoEditAction(
    private val memo: MemoDto,
    private val memoToEdit: MutableState<MemoDto?>
) : () -> Unit {
    override fun invoke() {
        memoToEdit.value = memo
    }
}
