/*
 * Passes each tag it receives straight to the view model's tag selection.
 */
package online.rendatra.hub.ui.memos

internal class TagSelectAction2(
    private val viewModel: MemosViewModel
) : (String) -> Unit {
    override fun invoke(tag: String) {
        viewModel.selectTag(tag)
    }
}
