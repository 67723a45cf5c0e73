/*
 * Renders one row of the memo list, showing a compact feedback card or a full diary card for the
 * memo at the given index. The class holds the list and the dialog and viewer states passed in by
 * the caller. Card callbacks only write into those states or set the view model's transition flag,
 * so the caller's UI reacts to them. Any memo's delete stores only its id, while convert and edit
 * store the whole memo.
 */
package online.rendatra.hub.ui.memos

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import online.rendatra.hub.data.model.MemoDto

internal class MemosItemContent(
    private val items: List<MemoDto>,
    private val viewModel: MemosViewModel,
    private val memoToDelete: MutableState<String?>,
    private val memoToConvert: MutableState<MemoDto?>,
    private val uiState: State<MemosUiState>,
    private val memoToEdit: MutableState<MemoDto?>,
    private val activeViewerImage: MutableState<String?>,
    private val activeViewerImages: MutableState<List<String>>,
    private val activeViewerIndex: MutableIntState
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, otherwise the lookup throws.
        val memo = items[index]
        val isFeedback = isFeedbackMemo(memo)

        // Feedback memos get the compact card, everything else the full diary card
        if (isFeedback) {
            FeedbackMicroCard(
                memo = memo,
                onDeleteClick = { memoToDelete.value = memo.id },
                onConvertClick = { memoToConvert.value = memo },
                onTransitionStarting = { viewModel.isTransitioning.value = true }
            )
        } else {
            // Reading uiState.value during composition makes this row recompose whenever the UI
            // state changes.
            val memosBaseUrl = uiState.value.memosBaseUrl
            val currentUserId = uiState.value.currentUserId
            val currentUsername = uiState.value.currentUsername
            val currentUserRole = uiState.value.currentUserRole

            DiaryMemoCard(
                memo = memo,
                memosBaseUrl = memosBaseUrl,
                currentUserId = currentUserId,
                currentUsername = currentUsername,
                currentUserRole = currentUserRole,
                onEdit = { memoToEdit.value = memo },
                onDelete = { memoToDelete.value = memo.id },
                onConvertToTodo = { memoToConvert.value = memo },
                onTransitionStarting = { viewModel.isTransitioning.value = true },
                onImageClick = { url, images, start ->
                    activeViewerImage.value = url
                    activeViewerImages.value = images
                    activeViewerIndex.intValue = start
                }
            )
        }
    }
}
