/*
 * Marks one memo for conversion by storing the whole memo in shared observable state whenever it
 * is invoked.
 */
package online.rendatra.hub.ui.memos

import androidx.compose.runtime.MutableState
import online.rendatra.hub.data.model.MemoDto

internal class MemoConvertAction(
    private val memo: MemoDto,
    private val memoToConvert: MutableState<MemoDto?>
) : () -> Unit {
    override fun invoke() {
        memoToConvert.value = memo
    }
}
