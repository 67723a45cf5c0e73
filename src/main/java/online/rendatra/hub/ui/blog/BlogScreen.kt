/*
 * Renders the Blog tab from the view model's uiState flow: Loading shows a spinner, Error shows
 * the message with a retry button, and Success shows the list inside a pull-to-refresh box.
 * One-off failures arrive separately on errorEvent and go to the snackbar host. BlogPostList
 * watches the scroll position and asks for the next page near the end of the list. Its footer
 * shows a spinner while a page loads, or a manual load-more item.
 */
package online.rendatra.hub.ui.blog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import online.rendatra.hub.data.model.BlogPost

/**
 * Blog tab: the Halo post list (cached first page, then the network), pull to refresh, automatic
 * and manual load more near the end, and a snackbar for each failed load.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BlogScreen(
    viewModel: BlogViewModel = hiltViewModel(),
    onOpenDetail: (title: String, url: String) -> Unit,
    onSearchClick: () -> Unit,
    onConsoleClick: () -> Unit,
) {
    val uiState by viewModel.uiState.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    // Keyed on the view model, so the collection starts once and runs while the screen stays in
    // composition. Each event goes to a SnackbarMessageCollector built on this host.
    LaunchedEffect(viewModel) {
        viewModel.errorEvent.collect(SnackbarMessageCollector(snackbarHostState))
    }
    // Only Success carries a refresh flag, so Loading and Error both count as not refreshing for
    // the top bar actions.
    val isRefreshing = (uiState as? BlogUiState.Success)?.isRefreshing == true

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("博客文章") },
                actions = {
                    BlogTopBarActions(
                        onSearchClick = onSearchClick,
                        onConsoleClick = { onConsoleClick() },
                        viewModel = viewModel,
                        isRefreshing = isRefreshing,
                    )(this)
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            when (val state = uiState) {
                BlogUiState.Loading -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                is BlogUiState.Error -> Column(
                    modifier = Modifier.fillMaxSize().padding(32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    Text(state.message, color = MaterialTheme.colorScheme.error)
                    // Retry calls loadPosts() without the pull-refresh flag that the refresh
                    // gesture passes.
                    Button(onClick = { viewModel.loadPosts() }) { Text("重试") }
                }
                is BlogUiState.Success -> PullToRefreshBox(
                    isRefreshing = state.isRefreshing,
                    onRefresh = { viewModel.loadPosts(isPullRefresh = true) },
                    modifier = Modifier.fillMaxSize(),
                ) {
                    BlogPostList(state, viewModel, onOpenDetail)
                }
            }
        }
    }
}

@Composable
private fun BlogPostList(
    state: BlogUiState.Success,
    viewModel: BlogViewModel,
    onOpenDetail: (title: String, url: String) -> Unit,
) {
    val listState = rememberLazyListState()
    // rememberUpdatedState lets the derivedStateOf below, which is created only once, read the
    // latest Success state instead of the first one it captured.
    val latestState = rememberUpdatedState(state)
    // Holds the post count at which an automatic load last fired; -1 means none yet, so the first
    // qualifying scroll can fire. It is passed to loadMoreIfNeeded, and while it equals the
    // current size the trigger stays false.
    val autoTriggeredAtCount = remember { mutableIntStateOf(-1) }
    // Near the end of the list, load the next page once per list size.
    val shouldLoadMore = remember {
        derivedStateOf {
            val current = latestState.value
            val lastVisible = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            // Example: with 20 posts the trigger turns true once index 17 or later is visible.
            // This holds only if more pages exist, no refresh or page load is running, and no
            // automatic load already fired at 20 posts. When nothing is laid out, lastVisible is
            // -1 and the trigger stays off.
            current.hasMore && !current.isLoadingMore && !current.isRefreshing &&
                current.posts.isNotEmpty() && lastVisible >= current.posts.size - 3 &&
                autoTriggeredAtCount.intValue != current.posts.size
        }
    }
    // Keyed on the boolean, so the effect restarts only when the trigger flips, not on every
    // scroll frame.
    LaunchedEffect(shouldLoadMore.value) {
        loadMoreIfNeeded(shouldLoadMore, viewModel, latestState, autoTriggeredAtCount)
    }
    val posts = state.posts
    // A post without a permalink opens with an empty URL.
    val onPostClick: (BlogPost) -> Unit = { post -> onOpenDetail(post.title, post.permalink.orEmpty()) }
    LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
        items(
            count = posts.size,
            key = ItemKeyProvider({ (it as BlogPost).id }, posts),
            contentType = ItemContentTypeProvider({ "post" }, posts),
        ) { index -> PostItemContent(posts, onPostClick)(this, index) }
        when {
            // While a page loads the footer is a spinner. Otherwise the load-more item appears
            // only when more pages exist, and a complete list has no footer.
            state.isLoadingMore -> item(key = "loading_more") {
                Box(Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
            state.hasMore -> item(key = "load_more") { LoadMoreItemContent(viewModel)(this) }
        }
    }
}
