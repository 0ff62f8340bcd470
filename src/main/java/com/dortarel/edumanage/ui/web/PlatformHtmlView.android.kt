/*
 * Shows an HTML string in a WebView hosted in Compose. The factory configures the view once:
 * JavaScript on, file, content and DOM storage access off, long presses swallowed and every
 * navigation cancelled. The update block runs on each recomposition and reloads only when the html
 * argument differs from the last string it loaded.
 */
package com.dortarel.edumanage.ui.web

import android.annotation.SuppressLint
import android.graphics.Color
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

@SuppressLint("SetJavaScriptEnabled")
@Composable
fun PlatformHtmlView(html: String, modifier: Modifier) {
    // A one-element array is a holder that lasts across recompositions without being Compose
    // state, so changing it triggers no further recomposition.
    val loadedHtml = remember { arrayOf("") }
    AndroidView(
        factory = { context ->
            WebView(context).apply {
                setBackgroundColor(Color.TRANSPARENT)
                settings.apply {
                    javaScriptEnabled = true
                    // No access to local files, content providers or DOM storage.
                    allowFileAccess = false
                    allowContentAccess = false
                    domStorageEnabled = false
                }
                isLongClickable = false
                // Returning true consumes every long press, so no default text selection or
                // context menu appears.
                setOnLongClickListener { true }
                // Blocks all navigation away from the loaded HTML.
                webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(
                        view: WebView?,
                        request: WebResourceRequest?,
                    ): Boolean = true
                }
            }
        },
        modifier = modifier,
        update = { webView ->
            if (loadedHtml[0] != html) {
                loadedHtml[0] = html
                // Relative URLs in the HTML resolve against about:blank as their base.
                webView.loadDataWithBaseURL(
                    "about:blank",
                    html,
                    "text/html",
                    "utf-8",
                    null,
                )
            }
        },
    )
}
