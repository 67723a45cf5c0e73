/*
 * Lays out the memos screen body as a pull-to-refresh container around the lazy memo list. It
 * keeps no state of its own. The launcher and every hoisted state are passed straight through to
 * MemosScreenLazyContent, so the caller still owns the dialogs and the image viewer those states
 * drive. The refresh indicator follows uiState's isLoading, so it stays visible until that flag is
 * cleared.
 */
package online.rendatra.hub.ui.memos

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

import online.rendatra.hub.data.model.MemoDto

/**
 * The opt-in is required because PullToRefreshBox is an experimental Material3 API.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun MemosScreenBody(
    innerPadding: PaddingValues,
    viewModel: MemosViewModel,
    uiState: State<MemosUiState>,
    locationPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    listState: LazyListState,
    showAuthDialog: MutableState<Boolean>,
    fabBottomPadding: State<Dp>,
    memoToDelete: MutableState<String?>,
    memoToConvert: MutableState<MemoDto?>,
    memoToEdit: MutableState<MemoDto?>,
    activeViewerImage: MutableState<String?>,
    activeViewerImages: MutableState<List<String>>,
    activeViewerIndex: MutableIntState
) {
    // fillMaxSize comes before padding, so the box takes the full area and then insets its content
    // by the scaffold padding.
    PullToRefreshBox(
        isRefreshing = uiState.value.isLoading,
        onRefresh = { viewModel.refresh() },
        modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding)
    ) {
        MemosScreenLazyContent(
            viewModel = viewModel,
            uiState = uiState,
            locationPermissionLauncher = locationPermissionLauncher,
            listState = listState,
            showAuthDialog = showAuthDialog,
            fabBottomPadding = fabBottomPadding,
            memoToDelete = memoToDelete,
            memoToConvert = memoToConvert,
            memoToEdit = memoToEdit,
            activeViewerImage = activeViewerImage,
            activeViewerImages = activeViewerImages,
            activeViewerIndex = activeViewerIndex
        )
    }
}
