/*
 * Shows a blog post inside an embedded WebView within a Compose Scaffold, turning the incoming
 * address into a full URL against a cached blog base URL. Load progress, load errors and image
 * taps reach the UI through remembered Compose state. The composable owns the WebView through
 * webViewRef: the AndroidView factory creates it, registers the two JavaScript bridges, the
 * clients and the download listener, then loads the page, while a lifecycle observer pauses,
 * resumes and finally destroys it. Back presses go first to the full-screen image viewer, then to
 * the WebView history, and only then to the caller. injectAppCleanStyle provides the page script
 * that hides the site's own chrome and sends article image taps to the native viewer.
 */
package online.rendatra.hub.ui.blog

import android.content.Intent
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.net.toUri
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import online.rendatra.hub.core.datastore.TokenManager
import online.rendatra.hub.core.util.DownloadHelper

/**
 * Entry composable for one post. url may be blank, relative or absolute. title feeds only the top
 * bar, and onOpenHalo is passed to the top bar as its edit action, which may be absent.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PostDetailScreen(
    url: String,
    title: String,
    onBack: () -> Unit,
    onOpenHalo: (() -> Unit)? = null
) {
    val context = LocalContext.current
    // The lifecycle owner is the key of the DisposableEffect below. If the owner changes, the old
    // observer is removed and the current WebView is destroyed before a new observer is attached.
    val lifecycleOwner = LocalLifecycleOwner.current
    
    // remember has no key, so the base URL is read once per screen instance and a later change to
    // the cached value is not seen here. The fixed address is used when TokenManager has no
    // instance or returns null.
    val baseUrl = remember {
        TokenManager.getInstance()?.getCachedBlogBaseUrl() ?: "https://blog.example/"
    }
    
    // 确保 URL 是完整的
    val fullUrl = remember(url) {
        if (url.isBlank()) {
            baseUrl
        } else if (url.startsWith("http://") || url.startsWith("https://")) {
            url
        } else {
            // removeSuffix strips the base's trailing slash and the branch adds exactly one
            // leading slash to the path. Without this the joined URL could end up with a doubled
            // slash or none at all.
            baseUrl.removeSuffix("/") + if (url.startsWith("/")) url else "/$url"
        }
    }

    // 维护 WebView 的引用
    val webViewRef = remember { mutableStateOf<WebView?>(null) }
    
    // 加载进度条状态
    val progress = remember { mutableIntStateOf(0) }
    // Starts true so the progress bar shows before the chrome client reports anything. It is then
    // driven by both clients created in the factory.
    val isLoading = remember { mutableStateOf(true) }
    // Written by PostDetailWebViewClient. When true, the AndroidView leaves the composition and
    // the error column below is shown in its place.
    val hasError = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf("") }
    
    // 全屏 App 内原生图片查看器状态
    val showImageViewer = remember { mutableStateOf<String?>(null) }
    // The JavaScript side calls HubImageBridge.openImage with the tapped URL, a JSON array of the
    // page's eligible image URLs and the tapped image's index in that array. The bridge fills this
    // list, the index and showImageViewer from those values.
    val imageViewerList = remember { mutableStateOf<List<String>>(emptyList()) }
    // showImageViewer holding a non-null URL is the only signal that the viewer is open. Both
    // handleBack and the viewer's onDismiss close it by setting that URL back to null.
    val imageViewerIndex = remember { mutableIntStateOf(0) }

    // 监听生命周期：暂停时写入 Cookie 并暂停 WebView，恢复时恢复 WebView
    DisposableEffect(lifecycleOwner) {
        // The observer reads webViewRef.value when each event arrives, so it acts on whichever
        // WebView the factory stored last, including one recreated after a retry. A null reference
        // makes these calls do nothing.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_PAUSE -> {
                    // 1. 将内存中的 Cookie 写入磁盘
                    CookieManager.getInstance().flush()
                    // 2. 暂停 WebView
                    webViewRef.value?.onPause()
                }
                Lifecycle.Event.ON_RESUME -> {
                    // 3. 恢复 WebView
                    webViewRef.value?.onResume()
                }
                else -> {}
            }
        }
        // A newly added observer is sent catch-up events up to the current state. At that point
        // the WebView may not exist yet, so those early calls are skipped by the safe calls.
        lifecycleOwner.lifecycle.addObserver(observer)

        // Runs when the screen leaves the composition or the lifecycle owner changes. The observer
        // is removed first, so no later event can reach a destroyed view.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            // Loading is stopped before destroy so the page stops loading first. Clearing the
            // reference afterwards keeps back handling and the observer from touching the dead
            // view.
            webViewRef.value?.apply {
                stopLoading()
                destroy()
            }
            webViewRef.value = null
        }
    }

    // Keyed on onBack so a new caller callback yields a new lambda. Every other input is state
    // read at call time, so nothing stale is captured.
    val handleBack = remember(onBack) {
        {
            // The image viewer is closed first. One back press closes it without also moving the
            // page back.
            if (showImageViewer.value != null) {
                showImageViewer.value = null
            } else {
                val wv = webViewRef.value
                // canGoBack is false on the first loaded page, and the reference is null between a
                // retry and the next factory run. In both cases control falls through to onBack.
                if (wv != null && wv.canGoBack()) {
                    wv.goBack()
                } else {
                    // 如果WebView没有历史记录或已经是第一页，则直接走退出页面的逻辑
                    onBack()
                }
            }
        }
    }

    // Catches system back while this screen is composed, and handleBack picks the step described
    // above.
    BackHandler(
        onBack = handleBack
    )

    // The top bar receives the state holders themselves, not their values, so it can read or clear
    // the viewer URL and reach the current WebView. The zero contentWindowInsets means the content
    // padding accounts for the top bar only.
    Scaffold(
        topBar = {
            val blur = EtherealBlurProvider.current
            // 返回（先关图片/网页回退）、编辑（后台）、分享、外部浏览器打开
            PostDetailTopBar(
                title = title,
                onBackClick = onBack,
                previewImageUrl = showImageViewer,
                webView = webViewRef,
                onEditClick = onOpenHalo,
                targetUrl = fullUrl,
                context = context,
                colors = blur.topBarColors()
            )()
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
        ) {
            // Only one branch is in the composition at a time. Showing the error page therefore
            // removes the WebView from the view tree while webViewRef still holds it.
            if (hasError.value) {
                // 展示错误加载页
                Column(
                    modifier = Modifier.fillMaxSize().padding(32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    // A fixed headline is shown above the message, and the detail text comes from
                    // the WebViewClient through errorMessage.
                    Text(
                        text = "加载博客网页失败",
                        style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.error
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = errorMessage.value,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.secondary
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    Button(onClick = {
                        // The WebView left the composition with the error page: it is destroyed
                        // here, and the factory below makes a new one that loads fullUrl.
                        webViewRef.value?.destroy()
                        webViewRef.value = null
                        hasError.value = false
                    }, content = PostDetailReloadButtonContent)
                }
            } else {
                // 嵌入原生的内置网页浏览器视图
                AndroidView(
                    factory = { ctx ->
                        WebView(ctx).apply {
                            // MATCH_PARENT on both axes makes the WebView fill the Box, which the
                            // fillMaxSize modifier on the AndroidView also requires.
                            layoutParams = ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                            )

                            // 注册 JS 双向通信桥接 JSBridge，用于同步登录态等
                            addJavascriptInterface(
                                HubWebBridge(ctx),
                                "hubBridge"
                            )

                            // 注册图片查看器 JS 桥接（回调切回主线程）
                            addJavascriptInterface(
                                PostDetailImageBridge(showImageViewer, imageViewerList, imageViewerIndex),
                                "HubImageBridge"
                            )

                            // WebView 基础设置
                            settings.apply {
                                // Both bridges, hubBridge and HubImageBridge, and the script from
                                // injectAppCleanStyle run only with JavaScript enabled.
                                javaScriptEnabled = true
                                domStorageEnabled = true // 支持本地缓存与Session保存
                                // Turns on the WebSettings database storage flag next to DOM
                                // storage.
                                databaseEnabled = true
                                // Together with loadWithOverviewMode, the page is laid out at its
                                // viewport width and first shown zoomed out to fit the screen
                                // width.
                                useWideViewPort = true
                                loadWithOverviewMode = true
                                // Pinch zoom is enabled while the on-screen zoom buttons stay
                                // hidden, and setSupportZoom lets the page's zoom take effect.
                                builtInZoomControls = true
                                displayZoomControls = false
                                setSupportZoom(true)
                                // 视频播放支持
                                mediaPlaybackRequiresUserGesture = false
                                // In compatibility mode the WebView may load some http
                                // subresources, such as images, inside an https page instead of
                                // blocking all of them.
                                mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                            }

                            // 拦截并解析内置网页浏览器的加载进度
                            webChromeClient = PostDetailWebChromeClient(progress, isLoading)

                            // 设置 WebViewClient：站内链接路由、下载、注入样式、同步登录态
                            webViewClient = PostDetailWebViewClient(isLoading, hasError, errorMessage, ctx)

                            // 下载交由 DownloadHelper
                            setDownloadListener { dlUrl, userAgent, contentDisposition, mimetype, _ ->
                                DownloadHelper.download(ctx, dlUrl, userAgent, contentDisposition, mimetype)
                            }

                            // 加载网页
                            android.util.Log.e("HubWebBridge", "🚀 开启首次 loadUrl，加载真实链接: $fullUrl")
                            // fullUrl is captured when the factory runs, and the factory runs once
                            // per WebView instance. A new url for an existing view does not reload
                            // it, while a retry after an error builds a new view that loads the
                            // current fullUrl.
                            loadUrl(fullUrl)
                            // The reference is published only after setup and loadUrl. The
                            // lifecycle observer, back handling and top bar therefore see a
                            // configured view.
                            webViewRef.value = this
                        }
                    },
                    modifier = Modifier.fillMaxSize()
                )

                // 线性加载进度条
                if (isLoading.value) {
                    // Progress is taken as a whole percentage, so a reported 45 draws 0.45 of the
                    // bar. The bar is removed once isLoading turns false.
                    LinearProgressIndicator(
                        progress = { progress.intValue / 100f },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(2.dp)
                            .align(Alignment.TopCenter),
                        color = MaterialTheme.colorScheme.primary
                    )
                }
            }
        }
    }

    // 展示全屏 App 原生图片查看器
    showImageViewer.value?.let { url ->
        FullScreenImageViewer(
            initialImageUrl = url,
            imageList = imageViewerList.value,
            initialIndex = imageViewerIndex.intValue,
            onDismiss = { showImageViewer.value = null }
        )
    }
}

// 注入精简页面样式，并为正文图片绑定原生查看器桥接
internal fun injectAppCleanStyle(view: WebView?) {
    // The script does nothing when the view is null and ignores any result. applyClean reuses one
    // style element found by id and rewrites it only when the CSS differs, so repeated runs are
    // cheap. Each image is bound once through its data-hubImageBound flag, with a capture-phase
    // click listener that blocks the page's own handlers. Each bound image keeps the URL list from
    // the moment it was bound. The script runs again on DOMContentLoaded, on swup navigation
    // events and on DOM mutations, and the window flag keeps a single MutationObserver per page.
    view?.evaluateJavascript("(function() {\n" +
            "    function applyClean() {\n" +
            "        var parent = document.head || document.documentElement;\n" +
            "        if (!parent) return;\n" +
            "        var style = document.getElementById('hub-app-clean-style');\n" +
            "        if (!style) {\n" +
            "            style = document.createElement('style');\n" +
            "            style.id = 'hub-app-clean-style';\n" +
            "            style.type = 'text/css';\n" +
            "            parent.appendChild(style);\n" +
            "        }\n" +
            "        var css = `\n" +
            "            /* 1. 变量彻底归零：重置 Halo Ethereal 主题顶栏、Banner 与波浪的预留高度 */\n" +
            "            :root, html, body {\n" +
            "                --no-banner-panel-top: 0px !important;\n" +
            "                --banner-height: 0px !important;\n" +
            "                --banner-height-home: 0px !important;\n" +
            "                --banner-height-extend: 0px !important;\n" +
            "                --panel-overlap: 0px !important;\n" +
            "                --navbar-height: 0px !important;\n" +
            "                --bannerOffset: 0px !important;\n" +
            "                --banner-home-content-gap: 0px !important;\n" +
            "                padding-top: 0px !important;\n" +
            "                margin-top: 0px !important;\n" +
            "            }\n\n" +
            "            /* 2. 彻底隐藏网页端顶栏占位行、导航栏模糊层、Banner、全宽波浪容器及多余组件 */\n" +
            "            #top-row,\n" +
            "            #navbar-wrapper,\n" +
            "            #navbar,\n" +
            "            .navbar,\n" +
            "            .navbar-blur,\n" +
            "            #navbar-card,\n" +
            "            header,\n" +
            "            #banner-wrapper,\n" +
            "            #banner,\n" +
            "            .banner,\n" +
            "            #banner-overlay,\n" +
            "            #wave-container,\n" +
            "            #scroll-down-indicator,\n" +
            "            #page-height-extend,\n" +
            "            .welcome-wrapper,\n" +
            "            #welcome-wrapper,\n" +
            "            .welcome-card,\n" +
            "            #sidebar-left,\n" +
            "            #sidebar-right,\n" +
            "            #display-settings-switch,\n" +
            "            #nav-menu-switch,\n" +
            "            #nav-menu-panel {\n" +
            "                display: none !important;\n" +
            "                height: 0px !important;\n" +
            "                min-height: 0px !important;\n" +
            "                max-height: 0px !important;\n" +
            "                margin: 0px !important;\n" +
            "                padding: 0px !important;\n" +
            "                border: none !important;\n" +
            "                opacity: 0 !important;\n" +
            "                pointer-events: none !important;\n" +
            "            }\n\n" +
            "            /* 3. 让主面板与其包裹层从 WebView 最顶部自然紧密贴合 */\n" +
            "            #main-panel-wrapper,\n" +
            "            .enable-banner #main-panel-wrapper,\n" +
            "            body.is-home #main-panel-wrapper,\n" +
            "            html[data-banner-display=fullscreen] body.is-home #main-panel-wrapper {\n" +
            "                position: relative !important;\n" +
            "                top: 0px !important;\n" +
            "                padding-top: 0px !important;\n" +
            "                margin-top: 0px !important;\n" +
            "                min-height: 0px !important;\n" +
            "                translate: none !important;\n" +
            "                transform: none !important;\n" +
            "            }\n\n" +
            "            #main-grid,\n" +
            "            .enable-banner #main-grid,\n" +
            "            .is-home.enable-banner #main-grid,\n" +
            "            #swup-container,\n" +
            "            #content-wrapper,\n" +
            "            article {\n" +
            "                margin-top: 0px !important;\n" +
            "                padding-top: 0px !important;\n" +
            "                translate: none !important;\n" +
            "                transform: none !important;\n" +
            "            }\n\n" +
            "            /* 4. 消除卡片顶部圆角缺口，与原生 TopAppBar 无缝拼接；收紧内容内边距 */\n" +
            "            article {\n" +
            "                border-top-left-radius: 0px !important;\n" +
            "                border-top-right-radius: 0px !important;\n" +
            "            }\n\n" +
            "            #post-container {\n" +
            "                padding-top: 0.75rem !important;\n" +
            "            }\n\n" +
            "            /* 5. 彻底隐藏网页端内置被遮挡的 lightbox 弹窗（Fancybox / Medium-zoom / ViewerJS 等），交由原生全屏图片查看器接管 */\n" +
            "            .fancybox-container,\n" +
            "            .fancybox-is-open,\n" +
            "            .viewer-container,\n" +
            "            .medium-zoom-overlay,\n" +
            "            .medium-zoom-image--opened,\n" +
            "            .lg-container,\n" +
            "            .pswp,\n" +
            "            [class*=\"lightbox\"],\n" +
            "            [class*=\"image-viewer\"] {\n" +
            "                display: none !important;\n" +
            "                visibility: hidden !important;\n" +
            "                opacity: 0 !important;\n" +
            "                pointer-events: none !important;\n" +
            "            }\n\n" +
            "            article img, .post-content img, .entry-content img, .markdown-body img, #post-container img, main img {\n" +
            "                cursor: zoom-in !important;\n" +
            "            }\n" +
            "        `;\n" +
            "        if (style.textContent !== css) {\n" +
            "            style.textContent = css;\n" +
            "        }\n" +
            "        if (document.body) {\n" +
            "            document.body.classList.remove('enable-banner');\n" +
            "        }\n" +
            "    }\n\n" +
            "    function initImageClickBridge() {\n" +
            "        var selector = 'article img, .post-content img, .entry-content img, .markdown-body img, #post-container img, main img';\n" +
            "        var allImgs = Array.from(document.querySelectorAll(selector)).filter(function(img) {\n" +
            "            var s = img.currentSrc || img.src;\n" +
            "            if (!s || s.startsWith('data:image/svg')) return false;\n" +
            "            if (s.indexOf('avatar') !== -1 || s.indexOf('badge') !== -1) return false;\n" +
            "            return true;\n" +
            "        });\n\n" +
            "        var urls = allImgs.map(function(img) { return img.currentSrc || img.src; });\n\n" +
            "        allImgs.forEach(function(img, idx) {\n" +
            "            if (img.dataset.hubImageBound === 'true') return;\n" +
            "            img.dataset.hubImageBound = 'true';\n\n" +
            "            // 在捕获阶段拦截点击事件，阻断第三方 Fancybox / Viewer 插件的触发\n" +
            "            img.addEventListener('click', function(e) {\n" +
            "                var src = img.currentSrc || img.src;\n" +
            "                if (src && window.HubImageBridge && typeof window.HubImageBridge.openImage === 'function') {\n" +
            "                    e.preventDefault();\n" +
            "                    e.stopPropagation();\n" +
            "                    if (e.stopImmediatePropagation) e.stopImmediatePropagation();\n" +
            "                    window.HubImageBridge.openImage(src, JSON.stringify(urls), idx);\n" +
            "                }\n" +
            "            }, true);\n" +
            "        });\n" +
            "    }\n\n" +
            "    applyClean();\n" +
            "    initImageClickBridge();\n\n" +
            "    if (document.readyState === 'loading') {\n" +
            "        document.addEventListener('DOMContentLoaded', function() {\n" +
            "            applyClean();\n" +
            "            initImageClickBridge();\n" +
            "        });\n" +
            "    }\n" +
            "    document.addEventListener('swup:content:replace', function() {\n" +
            "        applyClean();\n" +
            "        initImageClickBridge();\n" +
            "    });\n" +
            "    document.addEventListener('swup:page:view', function() {\n" +
            "        applyClean();\n" +
            "        initImageClickBridge();\n" +
            "    });\n\n" +
            "    if (!window.__hub_img_observer__) {\n" +
            "        window.__hub_img_observer__ = new MutationObserver(function() {\n" +
            "            initImageClickBridge();\n" +
            "        });\n" +
            "        window.__hub_img_observer__.observe(document.body || document.documentElement, {\n" +
            "            childList: true,\n" +
            "            subtree: true\n" +
            "        });\n" +
            "    }\n" +
            "})()", null)
}
