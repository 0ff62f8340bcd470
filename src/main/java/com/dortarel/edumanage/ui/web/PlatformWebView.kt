package com.dortarel.edumanage.ui.web

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

/**
 * Web view of a server page. It reports the loading progress, keeps [navigator] in step (address,
 * title, back stack) and lets it go back or reload; links that are not http(s) go to
 * onOpenExternal. A 401/403 answer for the page itself calls onSessionExpired, and a failed page
 * load calls onError with a French message. onLoadError is the other name callers use for onError.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun PlatformWebView(
    url: String,
    modifier: Modifier = Modifier,
    navigator: WebNavigator = remember { WebNavigator() },
    onProgress: (Float) -> Unit = {},
    onSessionExpired: () -> Unit = {},
    onOpenExternal: (String) -> Unit = {},
    onError: (String) -> Unit = {},
    onLoadError: (String) -> Unit = onError,
) {
    // The last address given to the view, so a recomposition with the same url does not reload.
    val loaded = remember { arrayOf("") }
    AndroidView(
        modifier = modifier,
        factory = { context ->
            WebView(context).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                addJavascriptInterface(EduWebBridge(this), "EduManage")
                webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                        val target = request.url.toString()
                        if (target.startsWith("http://") || target.startsWith("https://")) return false
                        onOpenExternal(target)
                        return true
                    }

                    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                        navigator.currentUrl = url.orEmpty()
                    }

                    override fun onPageFinished(view: WebView, url: String?) {
                        navigator.currentUrl = url.orEmpty()
                        navigator.pageTitle = view.title.orEmpty()
                        navigator.canGoBack = view.canGoBack()
                    }

                    override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
                        if (request.isForMainFrame && errorResponse.statusCode in setOf(401, 403)) onSessionExpired()
                    }

                    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                        if (request.isForMainFrame) onLoadError("La page n'a pas pu être chargée (${error.description}).")
                    }
                }
                webChromeClient = object : WebChromeClient() {
                    override fun onProgressChanged(view: WebView, newProgress: Int) = onProgress(newProgress / 100f)

                    override fun onReceivedTitle(view: WebView, title: String?) {
                        navigator.pageTitle = title.orEmpty()
                    }
                }
                navigator.backAction = { if (canGoBack()) goBack() }
                navigator.reloadAction = { reload() }
            }
        },
        update = { view ->
            if (loaded[0] != url) {
                loaded[0] = url
                view.loadUrl(url)
            }
        },
    )
}
