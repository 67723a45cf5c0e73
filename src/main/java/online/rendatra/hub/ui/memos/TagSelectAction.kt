/*
 * Forwards each chosen tag string unchanged to the view model's tag selection.
 */
package online.rendatra.hub.ui.memos

internal class TagSelectAction(
    private val viewModel: MemosViewModel
) : (String) -> Unit {
    override fun invoke(tag: String) {
        viewModel.selectTag(tag)
    }
}
