/*
 * Lets callers refresh memos on MemosViewModel by delegating straight to its repository.
 */
package online.rendatra.hub.ui.memos

suspend fun MemosViewModel.refreshMemos() {
    repository.refreshMemos()
}
