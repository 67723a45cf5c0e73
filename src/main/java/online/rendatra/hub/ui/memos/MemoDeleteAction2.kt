/*
 * Writes one memo's name into shared observable state as the delete target; each later call
 * overwrites the earlier target.
 */
package online.rendatra.hub.ui.memos

import androidx.compose.runtime.MutableState
import online.rendatra.hub.data.model.MemoDto

internal class MemoDeleteAction2(
    private val memo: MemoDto,
    private val memoToDelete: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        memoToDelete.value = memo.name
    }
}
