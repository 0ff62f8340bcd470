/*
 * Lets page script print the WebView's current content through the system print manager, with the
 * job named after the page title.
 */
package com.dortarel.edumanage.ui.web

import android.content.Context
import android.print.PrintAttributes
import android.print.PrintManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.dortarel.edumanage.platform.AndroidRuntime

/**
 * JavaScript bridge that lets the page open the native print manager for the
 * WebView's current content.
 */
class EduWebBridge(private val webView: WebView) {

    @JavascriptInterface
    fun print() {
        // Interface calls arrive off the main thread, so the work is posted to the view; with no
        // current activity or print service it does nothing.
        webView.post {
            val activity = AndroidRuntime.currentActivity ?: return@post
            val printManager =
                activity.getSystemService(Context.PRINT_SERVICE) as? PrintManager ?: return@post
            // A missing or blank title falls back to the fixed name, and either name is cut to 60
            // characters.
            val jobName = webView.title?.takeIf { it.isNotBlank() }
                ?: "Edu Manage Pro"
            printManager.print(
                jobName.take(60),
                webView.createPrintDocumentAdapter(jobName.take(60)),
                PrintAttributes.Builder().build(),
            )
        }
    }
}
