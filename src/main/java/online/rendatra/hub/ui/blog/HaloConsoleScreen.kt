/*
 * Hosts a web admin console inside a Compose screen, wrapping one WebView with a top bar for back,
 * reload and open-in-browser. The WebView is built once in the AndroidView factory and kept in the
 * shared webView state, which the lifecycle observer, the back handler and the toolbar buttons all
 * read. Page callbacks update the loading, progress and URL state that drives the progress bar,
 * and run injected scripts after each load. Link handling sends downloads, outside hosts and tel,
 * mailto or sms links to native handlers. Cookies are flushed on pause, after each page load and
 * on dispose so the login persists.
 */
package online.rendatra.hub.ui.blog

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import online.rendatra.hub.core.util.DownloadHelper

/**
 * Halo 管理后台控制台
 *
 * 功能：
 * - WebView + Cookie 持久化（CookieManager.flush + acceptThirdPartyCookies）
 * - 登录页自动勾选 remember-me
 * - 移动端编辑器辅助脚本（Zen 悬浮按钮样式与拖拽、键盘弹出时保持光标可见）
 *
 * @param path 后台路径，如 "/console"、"/console/posts"
 */
@SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HaloConsoleScreen(
    path: String = "/console",
    onBackClick: () -> Unit
) {
    // Captured once per composition and reused by DownloadHelper and by every intent started from
    // the callbacks and buttons below.
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Set in the AndroidView factory and again in update, and cleared on dispose; while null, each
    // webView?.call is skipped and the back logic falls through to onBackClick.
    var webView by remember { mutableStateOf<WebView?>(null) }
    // Holds the 0..100 value reported by onProgressChanged; the progress bar divides it by 100.
    var loadingProgress by remember { mutableIntStateOf(0) }
    // Starts true so the progress bar can show before the first page callback arrives.
    var isLoading by remember { mutableStateOf(true) }
    // Stays empty until the first onPageStarted; the open-in-browser action falls back to startUrl
    // while it is blank.
    var currentUrl by remember { mutableStateOf("") }

    // 生命周期管理：确保 CookieManager 在应用暂停/销毁时落盘
    DisposableEffect(lifecycleOwner) {
        // Forwards activity lifecycle changes to the WebView; every other event is ignored.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> {
                    // Resumes the WebView after a pause; before the factory has run, webView is
                    // null and nothing happens.
                    webView?.onResume()
                }
                Lifecycle.Event.ON_PAUSE -> {
                    // Cookies are flushed before the WebView pauses, so a session cookie set
                    // during this visit is written to storage while the app is in the background.
                    CookieManager.getInstance().flush()
                    webView?.onPause()
                }
                else -> {}
            }
        }
        // The effect is keyed on lifecycleOwner, so if the owner changes, the old observer is
        // removed in onDispose and a new one is registered here.
        lifecycleOwner.lifecycle.addObserver(observer)
        // Teardown order: flush cookies first, then stop receiving lifecycle events, then destroy
        // the WebView, so no ON_RESUME or ON_PAUSE reaches a destroyed view.
        onDispose {
            CookieManager.getInstance().flush()
            lifecycleOwner.lifecycle.removeObserver(observer)
            // 关闭并销毁 WebView
            try {
                // Stops any load and blanks the page before destroy(), so the console page stops
                // running before the view is released.
                webView?.apply {
                    stopLoading()
                    loadUrl("about:blank")
                    clearHistory()
                    destroy()
                }
                // Clearing the state means any later reader sees null instead of a destroyed
                // WebView; an exception anywhere in the block is swallowed, and then this line is
                // skipped.
                webView = null
            } catch (e: Exception) {
                // 忽略
            }
        }
    }

    // 文件上传 launcher
    var fileCallback by remember { mutableStateOf<ValueCallback<Array<Uri>>?>(null) }
    // Result handler for the file chooser: parseResult turns the result code and data intent into
    // a Uri array, or null when the user cancels.
    val fileChooserLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val results = WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
        // Hands the picked files, or null, to the callback stored by onShowFileChooser.
        fileCallback?.onReceiveValue(results)
        // Cleared after use so each callback is answered once; onShowFileChooser relies on this to
        // tell a pending request from a finished one.
        fileCallback = null
    }

    // The trailing slash is removed so joining with a path that starts with "/" gives a single
    // slash between host and path.
    val baseUrl = remember { "https://blog.example/".removeSuffix("/") }
    // Recomputed only when path changes. A missing leading slash is added, so "console/posts" and
    // "/console/posts" both give baseUrl + "/console/posts".
    val startUrl = remember(path) { baseUrl + if (path.startsWith("/")) path else "/$path" }

    // 返回键逻辑：WebView 可回退时先回退，否则调用 onBackClick
    BackHandler {
        // canGoBack() on a null WebView gives null, which is not true, so the system back key then
        // calls onBackClick.
        if (webView?.canGoBack() == true) {
            webView?.goBack()
        } else {
            onBackClick()
        }
    }

    // 关闭 Scaffold 默认的 contentWindowInsets
    val emptyInsets = WindowInsets(0, 0, 0, 0)

    // The Scaffold gets zero content insets, and the Column below applies only the top bar height,
    // the navigation bar and the keyboard insets itself.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("控制台", fontSize = 17.sp) },
                navigationIcon = {
                    IconButton(onClick = {
                        if (webView?.canGoBack() == true) webView?.goBack()
                        else onBackClick()
                    }) {
                        // The toolbar arrow uses the same rule as the system back key: go back in
                        // WebView history first, and leave the screen only when there is none.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回")
                    }
                },
                actions = {
                    IconButton(onClick = { webView?.reload() }) {
                        // Reloads the current page; nothing happens while the WebView has not been
                        // created.
                        Icon(Icons.Default.Refresh, "刷新")
                    }
                    IconButton(onClick = {
                        val openUrl = currentUrl.ifBlank { startUrl }
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(openUrl))
                        context.startActivity(intent)
                    }) {
                        // Opens currentUrl, or startUrl before any page has started, in an outside
                        // app through ACTION_VIEW.
                        Icon(Icons.Default.OpenInBrowser, "浏览器打开")
                    }
                }
            )
        },
        contentWindowInsets = emptyInsets
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = innerPadding.calculateTopPadding())
                // 处理底部系统导航栏的 Inset，WebView 位于其上方
                .navigationBarsPadding()
                // 处理底部键盘/输入法的 Inset
                .imePadding()
        ) {
            // 加载进度条：加载中且进度 < 100% 时展示
            if (isLoading && loadingProgress < 100) {
                // Shown only while loading and below 100; for example, progress 45 gives a bar
                // that is 0.45 full.
                LinearProgressIndicator(
                    progress = { loadingProgress / 100f },
                    modifier = Modifier.fillMaxWidth()
                )
            }

            // The factory runs once to build and configure the WebView; update runs on
            // recomposition and only stores the view again in webView.
            AndroidView(
                factory = { ctx ->
                    WebView(ctx).apply {
                        // Fills the AndroidView, whose height comes from the weight modifier given
                        // below.
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                        // Focus in touch mode lets inputs in the page take focus and bring up the
                        // soft keyboard.
                        isFocusable = true
                        isFocusableInTouchMode = true
                        settings.apply {
                            // The console page and both scripts injected in onPageFinished need
                            // JavaScript.
                            javaScriptEnabled = true
                            domStorageEnabled = true // 支持 DOM Storage
                            // Enables the WebView database API alongside DOM storage for the
                            // page's client-side storage.
                            databaseEnabled = true
                            // The wide viewport and overview mode together make the page honour
                            // its viewport meta tag and fit the screen width at first load.
                            useWideViewPort = true
                            loadWithOverviewMode = true
                            allowFileAccess = false // 安全：禁止直接访问本地 file 协议
                            allowContentAccess = false // 安全：禁止访问其他应用的 ContentProvider
                            cacheMode = WebSettings.LOAD_DEFAULT
                            // With this mode, a page loaded over https cannot load any http
                            // subresource.
                            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

                            // 自定义 UA，携带 App 标识
                            userAgentString = userAgentString + " BlogHub/1.0"

                            // 高优先级渲染，自动加载图片
                            setRenderPriority(WebSettings.RenderPriority.HIGH)
                            // Images load with the page; blockNetworkImage=false keeps network
                            // images from being held back.
                            loadsImagesAutomatically = true
                            blockNetworkImage = false
                        }

                        // 使用硬件层渲染
                        setLayerType(android.view.View.LAYER_TYPE_HARDWARE, null)

                        // 接受 Cookie 与第三方 Cookie
                        val cookieManager = CookieManager.getInstance()
                        // Cookie acceptance is global in CookieManager; third-party acceptance
                        // below is set for this WebView only.
                        cookieManager.setAcceptCookie(true)
                        // Cookies set by other domains inside this WebView are stored as well.
                        cookieManager.setAcceptThirdPartyCookies(this, true)

                        // 下载监听器：交由 DownloadHelper 调起下载
                        setDownloadListener { url, userAgent, contentDisposition, mimetype, _ ->
                            DownloadHelper.download(context, url, userAgent, contentDisposition, mimetype)
                        }

                        // Tracks page state and routes navigation; each callback writes Compose
                        // state directly, which recomposes the screen.
                        webViewClient = object : WebViewClient() {
                            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                                super.onPageStarted(view, url, favicon)
                                // A new load sets isLoading and records the URL so the progress
                                // bar and the open-in-browser action follow it; a null URL is
                                // stored as empty.
                                isLoading = true
                                currentUrl = url.orEmpty()
                            }

                            // After each load, cookies are flushed, the remember-me box is ticked
                            // on login pages, and an assist script is injected. A window flag
                            // makes that script install once per document. It adds a style for
                            // #ui-zen-btn on screens up to 1024px wide and makes the button
                            // draggable. A MutationObserver calls bindZenButton on every DOM
                            // change, so a button added later is bound too, and a per-button flag
                            // prevents a second binding.
                            override fun onPageFinished(view: WebView?, url: String?) {
                                // Dragging starts only after the touch moves more than 6px on
                                // either axis. The position is clamped to the viewport: with
                                // innerWidth 400 and a button 80px wide, maxW is 320, so left
                                // stays between 8 and 312. A click handler in the capture phase
                                // swallows the click that ends a drag, so dropping the button does
                                // not press it.
                                super.onPageFinished(view, url)
                                // Keyboard detection in the same script waits 120ms after the last
                                // visualViewport resize and treats the keyboard as open when the
                                // viewport height is under 78% of screen.availHeight; with
                                // availHeight 800 the cut-off is 624, so a height of 500 adds
                                // hub-keyboard-active and scrolls the caret element to the centre.
                                // That class fades the button and turns off its pointer events.
                                isLoading = false
                                // Updated again on finish, so the open-in-browser action uses the
                                // URL the page finished on; focusin on an editable field adds the
                                // keyboard class and centres it after 250ms, while focusout
                                // removes the class after 200ms only if focus has not moved to
                                // another editable.
                                currentUrl = url.orEmpty()

                                // 强制刷盘，确保登录 token/session Cookie 落盘
                                CookieManager.getInstance().flush()

                                // 自动同步 Remember Me：自动勾选登录表单中的“保持登录会话”(remember-me)
                                // 确保登录后生成持久化 Token 而非瞬效 Session
                                if (url != null && url.contains("/login")) {
                                    // Runs on any URL containing "/login". It finds the box by id
                                    // or by name and ticks it only if it is not already ticked. It
                                    // then fires a bubbling change event so scripts on the page
                                    // that listen for change also see the new state.
                                    view?.evaluateJavascript("""
                                        (function() {
                                            // 关键配置：自动勾选“保持登录会话” (remember-me)，服务端将生成持久有效 Token
                                            var rememberMe = document.getElementById('remember-me') || document.querySelector('input[name="remember-me"]');
                                            if (rememberMe && !rememberMe.checked) {
                                                rememberMe.checked = true;
                                                rememberMe.dispatchEvent(new Event('change', { bubbles: true }));
                                            }
                                        })()
                                    """.trimIndent(), null)
                                }

                                // 移动端编辑器辅助脚本：Zen 悬浮按钮样式与拖拽，
                                // 并监听 visualViewport 与焦点变化，键盘弹出时保持光标可见
                                view?.evaluateJavascript("""
                                        (function() {
                                            if (window.__halo_editor_assist_installed__) return;
                                            window.__halo_editor_assist_installed__ = true;

                                            // 1. 注入针对移动端 Zen 悬浮按钮的样式适配
                                            if (!document.getElementById('hub-zen-style')) {
                                                var style = document.createElement('style');
                                                style.id = 'hub-zen-style';
                                                style.textContent = 
                                                    '@media (max-width: 1024px) {' +
                                                    '  #ui-zen-btn {' +
                                                    '    bottom: 76px !important;' +
                                                    '    right: 16px !important;' +
                                                    '    padding: 6px 14px !important;' +
                                                    '    font-size: 12px !important;' +
                                                    '    border-radius: 20px !important;' +
                                                    '    opacity: 0.85 !important;' +
                                                    '    transform: scale(0.92) !important;' +
                                                    '    transform-origin: bottom right !important;' +
                                                    '    touch-action: none !important;' +
                                                    '    user-select: none !important;' +
                                                    '    -webkit-user-select: none !important;' +
                                                    '    transition: opacity 0.2s ease, transform 0.2s ease !important;' +
                                                    '  }' +
                                                    '  #ui-zen-btn:hover, #ui-zen-btn:active {' +
                                                    '    opacity: 1 !important;' +
                                                    '  }' +
                                                    '  .hub-keyboard-active #ui-zen-btn {' +
                                                    '    opacity: 0.15 !important;' +
                                                    '    pointer-events: none !important;' +
                                                    '  }' +
                                                    '}';
                                                (document.head || document.documentElement).appendChild(style);
                                            }

                                            // 2. 支持 Zen 悬浮按钮在屏幕上任意拖拽移动，防止阻挡任何操作区域
                                            function bindZenButton() {
                                                var btn = document.getElementById('ui-zen-btn');
                                                if (!btn || btn.__hub_drag_bound__) return;
                                                btn.__hub_drag_bound__ = true;

                                                var startX = 0, startY = 0, startLeft = 0, startTop = 0, hasMoved = false;

                                                btn.addEventListener('touchstart', function(e) {
                                                    if (e.touches.length !== 1) return;
                                                    var touch = e.touches[0];
                                                    var rect = btn.getBoundingClientRect();
                                                    startX = touch.clientX;
                                                    startY = touch.clientY;
                                                    startLeft = rect.left;
                                                    startTop = rect.top;
                                                    hasMoved = false;
                                                }, { passive: true });

                                                btn.addEventListener('touchmove', function(e) {
                                                    if (e.touches.length !== 1) return;
                                                    var touch = e.touches[0];
                                                    var dx = touch.clientX - startX;
                                                    var dy = touch.clientY - startY;
                                                    if (!hasMoved && (Math.abs(dx) > 6 || Math.abs(dy) > 6)) {
                                                        hasMoved = true;
                                                    }
                                                    if (hasMoved) {
                                                        if (e.cancelable) e.preventDefault();
                                                        var newX = startLeft + dx;
                                                        var newY = startTop + dy;
                                                        var maxW = window.innerWidth - btn.offsetWidth;
                                                        var maxH = window.innerHeight - btn.offsetHeight;
                                                        newX = Math.max(8, Math.min(maxW - 8, newX));
                                                        newY = Math.max(8, Math.min(maxH - 8, newY));
                                                        btn.style.setProperty('left', newX + 'px', 'important');
                                                        btn.style.setProperty('top', newY + 'px', 'important');
                                                        btn.style.setProperty('right', 'auto', 'important');
                                                        btn.style.setProperty('bottom', 'auto', 'important');
                                                    }
                                                }, { passive: false });

                                                btn.addEventListener('click', function(e) {
                                                    if (hasMoved) {
                                                        e.stopImmediatePropagation();
                                                        e.preventDefault();
                                                        hasMoved = false;
                                                    }
                                                }, true);
                                            }

                                            if (window.MutationObserver) {
                                                var zenObserver = new MutationObserver(function() {
                                                    bindZenButton();
                                                });
                                                zenObserver.observe(document.documentElement, { childList: true, subtree: true });
                                            }
                                            bindZenButton();

                                            // 3. 智能光标跟随与键盘状态监听
                                            function getActiveEditorElement() {
                                                try {
                                                    var sel = window.getSelection();
                                                    if (sel && sel.rangeCount > 0) {
                                                        var range = sel.getRangeAt(0);
                                                        var node = range.startContainer;
                                                        if (node) {
                                                            var el = (node.nodeType === Node.ELEMENT_NODE) ? node : node.parentElement;
                                                            if (el) return el;
                                                        }
                                                    }
                                                } catch (e) {}
                                                var active = document.activeElement;
                                                if (active && (active.isContentEditable || active.tagName === 'INPUT' || active.tagName === 'TEXTAREA')) {
                                                    return active;
                                                }
                                                return null;
                                            }

                                            function ensureCursorVisible(center) {
                                                try {
                                                    var targetEl = getActiveEditorElement();
                                                    if (targetEl && typeof targetEl.scrollIntoView === 'function') {
                                                        targetEl.scrollIntoView({
                                                            block: center ? 'center' : 'nearest',
                                                            behavior: 'auto'
                                                        });
                                                    }
                                                } catch (e) {}
                                            }

                                            var resizeTimer = null;
                                            function handleViewportResize() {
                                                if (resizeTimer) clearTimeout(resizeTimer);
                                                resizeTimer = setTimeout(function() {
                                                    var vv = window.visualViewport;
                                                    var vh = vv ? vv.height : window.innerHeight;
                                                    var fullH = window.screen.availHeight || window.innerHeight;
                                                    var isKeyboard = vh < fullH * 0.78;

                                                    if (isKeyboard) {
                                                        document.documentElement.classList.add('hub-keyboard-active');
                                                        ensureCursorVisible(true);
                                                    } else {
                                                        document.documentElement.classList.remove('hub-keyboard-active');
                                                    }
                                                }, 120);
                                            }

                                            if (window.visualViewport) {
                                                window.visualViewport.addEventListener('resize', handleViewportResize, { passive: true });
                                            }

                                            document.addEventListener('focusin', function(e) {
                                                var active = e.target;
                                                if (active && (active.isContentEditable || active.tagName === 'INPUT' || active.tagName === 'TEXTAREA')) {
                                                    document.documentElement.classList.add('hub-keyboard-active');
                                                    setTimeout(function() {
                                                        ensureCursorVisible(true);
                                                    }, 250);
                                                }
                                            }, { passive: true });

                                            document.addEventListener('focusout', function() {
                                                setTimeout(function() {
                                                    var active = document.activeElement;
                                                    if (!active || (!active.isContentEditable && active.tagName !== 'INPUT' && active.tagName !== 'TEXTAREA')) {
                                                        document.documentElement.classList.remove('hub-keyboard-active');
                                                    }
                                                }, 200);
                                            }, { passive: true });
                                        })();
                                    """.trimIndent(), null)
                            }

                            // Newer callback; a request with no URL returns false, so the WebView
                            // loads it itself.
                            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                                val url = request?.url?.toString() ?: return false
                                return handleConsoleLink(view, url)
                            }

                            // 旧版 API 的同名回调
                            @Suppress("OVERRIDE_DEPRECATION")
                            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                                // Older callback for systems that call the String form; a null URL
                                // also returns false.
                                return handleConsoleLink(view, url ?: return false)
                            }

                            private fun handleConsoleLink(view: WebView?, reqUrl: String): Boolean {
                                // http/https 链接：站内域名在 WebView 内加载，外部域名交系统浏览器
                                if (reqUrl.startsWith("http://") || reqUrl.startsWith("https://")) {
                                    // 处理下载链接（返回 true 拦截 WebView 默认加载，交由原生下载器）
                                    if (DownloadHelper.isDownloadableUrl(reqUrl)) {
                                        // The WebView's user agent is passed along so the download
                                        // request identifies itself the same way as the page.
                                        val userAgent = view?.settings?.userAgentString
                                        DownloadHelper.download(context, reqUrl, userAgent)
                                        // True stops the WebView from opening the link, since
                                        // DownloadHelper now handles it.
                                        return true
                                    }

                                    // The host is lowercased before matching; a URL without a host
                                    // gives "", which matches no listed host and is sent to the
                                    // outside browser.
                                    val host = Uri.parse(reqUrl).host?.lowercase() ?: ""
                                    // Subdomains match only through a leading dot:
                                    // "a.blog.example" counts as inner, but "xblog.example" does
                                    // not.
                                    val isInnerHost = host == "blog.example" || host.endsWith(".blog.example") ||
                                        host == "mirror.example" || host.endsWith(".mirror.example") ||
                                        host == "203.0.113.10" || host == "127.0.0.1" || host == "localhost"
                                    // Listed hosts stay in the WebView, so the console and its own
                                    // pages load normally.
                                    if (isInnerHost) return false
                                    // 外部域名 http/https：交系统浏览器打开
                                    try {
                                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(reqUrl))
                                        // NEW_TASK is added because the intent is started from the
                                        // context captured by the composable rather than from a
                                        // callback tied to an activity result.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        context.startActivity(intent)
                                    } catch (e: Exception) {
                                    }
                                    // True is returned even when no app could open the link, since
                                    // the exception is swallowed, so the WebView never loads
                                    // outside hosts.
                                    return true
                                }
                                // Only these three schemes are sent to system apps; they use the
                                // same intent flow as outside web links.
                                if (reqUrl.startsWith("tel:") || reqUrl.startsWith("mailto:") ||
                                    reqUrl.startsWith("sms:")) {
                                    // 电话 / 邮件 / 短信：交系统应用处理
                                    try {
                                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(reqUrl))
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        context.startActivity(intent)
                                    } catch (e: Exception) {
                                    }
                                    // As with web links, the URL is consumed whether or not an app
                                    // handled it.
                                    return true
                                }
                                // 其他自定义 scheme：拦截，不在 WebView 中加载
                                return true
                            }
                        }

                        // Reports loading progress and serves file inputs in the page through the
                        // launcher registered above.
                        webChromeClient = object : WebChromeClient() {
                            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                                // Each report updates the bar; reaching 100 also clears isLoading,
                                // which can happen before onPageFinished.
                                loadingProgress = newProgress
                                if (newProgress >= 100) {
                                    isLoading = false
                                }
                            }

                            // Only one request is tracked at a time: a callback still pending is
                            // answered with null before the new one is stored, so the page's
                            // earlier file input is not left waiting.
                            override fun onShowFileChooser(
                                webView: WebView?,
                                filePathCallback: ValueCallback<Array<Uri>>?,
                                fileChooserParams: FileChooserParams?
                            ): Boolean {
                                // 取消旧的回调
                                fileCallback?.onReceiveValue(null)
                                fileCallback = filePathCallback

                                // Uses the intent that WebView builds from the input's accept and
                                // multiple settings; with no params it falls back to choosing any
                                // openable file.
                                val intent = fileChooserParams?.createIntent() ?: Intent(Intent.ACTION_GET_CONTENT).apply {
                                    type = "*/*"
                                    addCategory(Intent.CATEGORY_OPENABLE)
                                }
                                // The launcher result handler later calls the stored callback with
                                // the picked files.
                                try {
                                    fileChooserLauncher.launch(intent)
                                } catch (e: Exception) {
                                    fileCallback = null
                                    // If the launch fails, the stored callback is dropped, and
                                    // false tells the WebView that this callback will not be
                                    // called.
                                    return false
                                }
                                // True means the callback will be answered later by the launcher
                                // result or by the next chooser request.
                                return true
                            }
                        }

                        // 加载起始地址
                        loadUrl(startUrl)
                        // The state is set after loadUrl, so the lifecycle observer and the back
                        // handling start to see the WebView from here on.
                        webView = this
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    // weight(1f) 占满 Column 剩余高度，随 imePadding/navigationBarsPadding 收缩
                    .weight(1f),
                update = { wv ->
                    webView = wv
                }
            )

        }
    }
}
