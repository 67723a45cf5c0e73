/*
 * Stores the whole memo in shared observable state as the conversion target each time it is
 * invoked.
 */
package online.rendatra.hub.ui.memos

import androidx.compose.runtime.MutableState
import online.rendatra.hub.data.model.MemoDto

internal class MemoConvertAction2(
    private val memo: MemoDto,
    private val memoToConvert: MutableState<MemoDto?>
) : () -> Unit {
    override fun invoke() {
        memoToConvert.value = memo
    }
}
