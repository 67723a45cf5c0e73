/*
 * A full-screen dialog that shows a list of image URLs in a horizontal pager, with pinch and
 * double-tap zoom, panning, tap-to-toggle overlays and swipe-to-dismiss. FullScreenImageViewer
 * owns the pager state and the overlay flag. Each page is a ZoomableImageItem that keeps its own
 * scale and offset and reports its scale upward through onScaleChanged. The viewer uses that scale
 * to turn off pager swiping and hide the arrow buttons while an image is zoomed. detectZoomAndPan
 * is the per-gesture loop that decides whether a touch zooms, pans, leaves horizontal movement to
 * the pager, or counts as a vertical swipe that closes the viewer.
 */
package online.rendatra.hub.ui.blog

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.view.WindowCompat
import coil3.compose.AsyncImage
import coil3.compose.AsyncImagePainter
import kotlinx.coroutines.launch

/**
 * 全屏图片查看组件，基于全屏 Dialog 实现。
 */
@Composable
fun FullScreenImageViewer(
    initialImageUrl: String,
    imageList: List<String> = listOf(initialImageUrl),
    initialIndex: Int = 0,
    onDismiss: () -> Unit
) {
    val scope = rememberCoroutineScope()
    // An empty list falls back to the single initial URL, so the pager always has at least one
    // page.
    val safeImages = remember(initialImageUrl, imageList) {
        imageList.ifEmpty { listOf(initialImageUrl) }
    }
    val safeInitialIndex = remember(initialIndex, safeImages) {
        // Clamps the start page into range: with 3 images, an initialIndex of 7 becomes 2 and -1
        // becomes 0.
        initialIndex.coerceIn(0, (safeImages.size - 1).coerceAtLeast(0))
    }
    val pagerState = rememberPagerState(initialPage = safeInitialIndex) { safeImages.size }
    // rememberPagerState uses initialPage only when the state is first created, so this effect
    // moves the pager when safeInitialIndex changes later.
    LaunchedEffect(safeInitialIndex) {
        if (pagerState.currentPage != safeInitialIndex &&
            safeInitialIndex in safeImages.indices
        ) {
            pagerState.scrollToPage(safeInitialIndex)
        }
    }
    // Shared by the page counter, the dots and the arrow buttons; a single tap on the current page
    // flips it.
    var overlayVisible by remember { mutableStateOf(true) }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        BackHandler {
            onDismiss()
        }

        // 让宿主 Activity 的窗口内容延伸到系统栏区域。
        val view = LocalView.current
        DisposableEffect(view) {
            // The cast yields null when the view's context is not an Activity, and then nothing is
            // changed; onDispose does not restore the setting.
            val window = (view.context as? Activity)?.window
            if (window != null) {
                WindowCompat.setDecorFitsSystemWindows(window, false)
            }
            onDispose { }
        }

        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFF0A0A0C))
        ) {
            // Holds the last scale reported by a page. The 1.05 threshold used below matches the
            // one in the gesture code, leaving a small tolerance just above 1.
            var zoomScale by remember { mutableFloatStateOf(1f) }

            // Pager swiping is disabled while zoomed, so one-finger drags go to panning instead of
            // changing pages.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxSize(),
                userScrollEnabled = zoomScale <= 1.05f
            ) { page ->
                ZoomableImageItem(
                    imageUrl = safeImages[page],
                    isCurrentPage = page == pagerState.currentPage,
                    onScaleChanged = { scale -> zoomScale = scale },
                    onSingleTap = { overlayVisible = !overlayVisible },
                    onVerticalSwipe = {
                        onDismiss()
                    }
                )
            }

            // Arrow buttons appear only when the overlay is on, there is more than one image and
            // the current page is not zoomed.
            if (overlayVisible && safeImages.size > 1 && zoomScale <= 1.05f) {
                if (pagerState.currentPage > 0) {
                    IconButton(
                        onClick = {
                            scope.launch {
                                // scrollToPage jumps without animation; the currentPage > 0 check
                                // above keeps the target index in range.
                                pagerState.scrollToPage(pagerState.currentPage - 1)
                            }
                        },
                        modifier = Modifier
                            .align(Alignment.CenterStart)
                            .padding(start = 12.dp)
                            .size(44.dp)
                            .background(
                                color = Color.Black.copy(alpha = 0.4f),
                                shape = CircleShape
                            )
                    ) {
                        PreviousButtonIcon()
                    }
                }
                // The mirror check for the last page, so the next button never points past the end
                // of the list.
                if (pagerState.currentPage < safeImages.size - 1) {
                    IconButton(
                        onClick = {
                            scope.launch {
                                pagerState.scrollToPage(pagerState.currentPage + 1)
                            }
                        },
                        modifier = Modifier
                            .align(Alignment.CenterEnd)
                            .padding(end = 12.dp)
                            .size(44.dp)
                            .background(
                                color = Color.Black.copy(alpha = 0.4f),
                                shape = CircleShape
                            )
                    ) {
                        NextButtonIcon()
                    }
                }
            }

            AnimatedVisibility(
                visible = overlayVisible,
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.TopCenter)
                    .statusBarsPadding()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                enter = fadeIn(),
                exit = fadeOut()
            ) {
                // The counter is 1-based: page 0 of 3 images shows "1/3".
                Text(
                    text = "${pagerState.currentPage + 1}/${safeImages.size}",
                    color = Color.White,
                    fontSize = 16.sp,
                    style = MaterialTheme.typography.labelLarge
                )
            }

            AnimatedVisibility(
                visible = overlayVisible,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .navigationBarsPadding()
                    .padding(bottom = 24.dp),
                enter = fadeIn(),
                exit = fadeOut()
            ) {
                // 页码指示点，点击跳转到对应图片。
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // One dot per image: the current page is solid white, the others are at 40%
                    // alpha, and tapping a dot jumps straight to that page.
                    safeImages.indices.forEach { index ->
                        Box(
                            modifier = Modifier
                                .size(8.dp)
                                .background(
                                    color = if (index == pagerState.currentPage) Color.White else Color.White.copy(alpha = 0.4f),
                                    shape = CircleShape
                                )
                                .clickable {
                                    scope.launch {
                                        pagerState.scrollToPage(index)
                                    }
                                }
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun ZoomableImageItem(
    imageUrl: String,
    isCurrentPage: Boolean,
    onScaleChanged: (Float) -> Unit,
    onSingleTap: () -> Unit,
    onVerticalSwipe: (Int) -> Unit
) {
    // Zoom, pan and load state live per page, so each composed page keeps its own values.
    var scale by remember { mutableFloatStateOf(1f) }
    var offset by remember { mutableStateOf(Offset.Zero) }
    var isLoading by remember { mutableStateOf(true) }
    var isError by remember { mutableStateOf(false) }

    // Pushes every scale change to the parent. The parent keeps only one zoomScale, so whichever
    // page reports last sets it.
    LaunchedEffect(scale) {
        onScaleChanged(scale)
    }

    // When a page stops being current, its zoom is reset and 1 is reported. Returning to it shows
    // the image unzoomed, and pager swiping is enabled again.
    LaunchedEffect(isCurrentPage) {
        if (!isCurrentPage) {
            scale = 1f
            offset = Offset.Zero
            onScaleChanged(1f)
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(isCurrentPage) {
                // Both pointerInput blocks are keyed on isCurrentPage, so they restart when the
                // page becomes current; pages that are not current install no gesture handling.
                if (!isCurrentPage) return@pointerInput
                detectZoomAndPan(
                    getScale = { scale },
                    onZoom = { zoom ->
                        // 捏合缩放：限制在 1 到 5 倍之间。
                        val nextScale = (scale * zoom).coerceIn(1f, 5f)
                        scale = nextScale
                        if (nextScale > 1f) {
                            // At scale s the scaled box overflows by size*(s-1) per axis, half on
                            // each side. For example, width 1000 at scale 3 gives a limit of 1000
                            // px each way, so the box edge never crosses the viewport edge.
                            val horizontalLimit = size.width * (nextScale - 1) / 2f
                            val verticalLimit = size.height * (nextScale - 1) / 2f
                            offset = Offset(
                                x = offset.x.coerceIn(-horizontalLimit, horizontalLimit),
                                y = offset.y.coerceIn(-verticalLimit, verticalLimit)
                            )
                        } else {
                            // Returning to scale 1 re-centres the image.
                            offset = Offset.Zero
                        }
                    },
                    onPan = { pan ->
                        if (scale > 1f) {
                            // Panning is ignored at scale 1; when zoomed, the new offset is
                            // clamped with the same half-overflow limits as zooming.
                            val horizontalLimit = size.width * (scale - 1) / 2f
                            val verticalLimit = size.height * (scale - 1) / 2f
                            offset = Offset(
                                x = (offset.x + pan.x).coerceIn(-horizontalLimit, horizontalLimit),
                                y = (offset.y + pan.y).coerceIn(-verticalLimit, verticalLimit)
                            )
                        }
                    },
                    onVerticalSwipe = { direction ->
                        if (scale <= 1.05f) {
                            onVerticalSwipe(direction)
                        }
                    }
                )
            }
            .pointerInput(isCurrentPage) {
                if (!isCurrentPage) return@pointerInput
                // Runs alongside the zoom and pan block, which does not consume single-finger
                // events at scale 1 unless they are vertical.
                detectTapGestures(
                    onDoubleTap = { tapOffset ->
                        if (scale > 1.2f) {
                            scale = 1f
                            offset = Offset.Zero
                        } else {
                            val next = 2.5f
                            scale = next
                            val centerX = size.width / 2f
                            val centerY = size.height / 2f
                            // graphicsLayer scales around the centre, so shifting by (centre -
                            // tap)*(s-1) keeps the tapped point still. For width 1000 and a tap at
                            // x=200: (500-200)*1.5 = 450, which is within the 750 limit. A tap at
                            // x=0 gives exactly 750.
                            val deltaX = (centerX - tapOffset.x) * (next - 1f)
                            val deltaY = (centerY - tapOffset.y) * (next - 1f)
                            val horizontalLimit = size.width * (next - 1) / 2f
                            val verticalLimit = size.height * (next - 1) / 2f
                            offset = Offset(
                                x = deltaX.coerceIn(-horizontalLimit, horizontalLimit),
                                y = deltaY.coerceIn(-verticalLimit, verticalLimit)
                            )
                        }
                    },
                    onTap = { onSingleTap() }
                )
            },
        contentAlignment = Alignment.Center
    ) {
        // onState sets both flags on every state change, so a Success state clears both the
        // spinner and the error text.
        AsyncImage(
            model = imageUrl,
            contentDescription = "全屏查看图片",
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer(
                    scaleX = scale,
                    scaleY = scale,
                    translationX = offset.x,
                    translationY = offset.y
                ),
            onState = { state ->
                isLoading = state is AsyncImagePainter.State.Loading
                isError = state is AsyncImagePainter.State.Error
            },
            contentScale = ContentScale.Fit
        )

        // The spinner and the error text share one slot, and the error text shows only once
        // loading has finished.
        if (isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(36.dp),
                color = Color.White,
                strokeWidth = 2.dp
            )
        } else if (isError) {
            Text(
                text = "图片加载失败",
                color = Color.White.copy(alpha = 0.85f),
                fontSize = 14.sp
            )
        }
    }
}

/**
 * 放大图专用手势：
 * - 双指：缩放+拖移；
 * - 单指：放大时拖图；
 * - 未放大时：横向让位给 Pager，竖向滑动超过阈值时回调方向。
 */
private suspend fun PointerInputScope.detectZoomAndPan(
    getScale: () -> Float,
    onZoom: (Float) -> Unit,
    onPan: (Offset) -> Unit,
    onVerticalSwipe: (Int) -> Unit
) {
    // Each loop covers one gesture, from the first finger down until no pointer in an event is
    // still pressed.
    awaitEachGesture {
        // requireUnconsumed = false lets the gesture start even if another handler has already
        // consumed the down event.
        awaitFirstDown(requireUnconsumed = false)
        var hasMultiTouch = false
        var hasVerticalCapture = false
        var hasHorizontalCapture = false
        var verticalAmount = 0f
        var horizontalAmount = 0f
        // touchSlop is used both to lock the drag axis and, multiplied by 2.2, as the distance a
        // vertical swipe must travel to close the viewer.
        val verticalSlop = viewConfiguration.touchSlop
        do {
            val event = awaitPointerEvent()
            val currentScale = getScale()
            val pressedChanges = event.changes.size
            // Two or more changes in an event mean zoom plus pan. Every change is consumed so the
            // pager does not also scroll.
            if (pressedChanges >= 2) {
                hasMultiTouch = true
                val zoomChange = event.calculateZoom()
                onZoom(zoomChange)
                val panChange = event.calculatePan()
                // The pan check uses the scale read before onZoom ran for this event.
                if (currentScale > 1f) {
                    onPan(panChange)
                }
                event.changes.forEach { change ->
                    change.consume()
                }
            } else if (pressedChanges == 1 && !hasMultiTouch) {
                val change = event.changes[0]
                // When zoomed, a single finger pans the image directly and consumes the movement.
                if (currentScale > 1.05f) {
                    // 放大后单指直接用于平移查看大图。
                    val dragX = change.position.x - change.previousPosition.x
                    val dragY = change.position.y - change.previousPosition.y
                    onPan(Offset(dragX, dragY))
                    change.consume()
                } else {
                    // 小图时优先给 Pager 左滑/右滑留通道；竖直方向累计超过阈值后视为竖向滑动。
                    val deltaX = change.position.x - change.previousPosition.x
                    val deltaY = change.position.y - change.previousPosition.y
                    // Totals are accumulated over the whole gesture so the axis decision uses net
                    // movement, not a single frame.
                    horizontalAmount += deltaX
                    verticalAmount += deltaY

                    // The axis is locked once, by whichever total first passes the slop, and ties
                    // go to horizontal. For example, with slop 8, totals of x=6 and y=10 lock
                    // vertical.
                    if (!hasHorizontalCapture && !hasVerticalCapture) {
                        val absX = kotlin.math.abs(horizontalAmount)
                        val absY = kotlin.math.abs(verticalAmount)
                        if (absX > verticalSlop && absX >= absY) {
                            hasHorizontalCapture = true
                        } else if (absY > verticalSlop && absY > absX) {
                            hasVerticalCapture = true
                        }
                    }

                    // Only vertically captured moves are consumed; horizontal moves stay
                    // unconsumed so the pager can take them.
                    if (!hasHorizontalCapture && hasVerticalCapture) {
                        change.consume()
                    }
                }
            }
        } while (event.changes.any { it.pressed })

        // Checked after release with a fresh scale. With slop 8 the threshold is 17.6 px: a total
        // of -30 reports -1 (upward) and +20 reports 1. The viewer closes on either direction.
        if (hasVerticalCapture && getScale() <= 1.05f) {
            val dismissThreshold = verticalSlop * 2.2f
            if (verticalAmount < -dismissThreshold) {
                onVerticalSwipe(-1)
            } else if (verticalAmount > dismissThreshold) {
                onVerticalSwipe(1)
            }
        }
    }
}

/**
 * A white left arrow; the auto-mirrored icon flips in right-to-left layouts.
 */
@Composable
private fun PreviousButtonIcon() {
    androidx.compose.material3.Icon(
        imageVector = Icons.AutoMirrored.Filled.KeyboardArrowLeft,
        contentDescription = "上一张",
        tint = Color.White
    )
}

/**
 * A white right arrow, also auto-mirrored for right-to-left layouts.
 */
@Composable
private fun NextButtonIcon() {
    androidx.compose.material3.Icon(
        imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
        contentDescription = "下一张",
        tint = Color.White
    )
}
