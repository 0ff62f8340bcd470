package com.dortarel.edumanage.ui.web

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Observable WebView navigation state. [backAction]/[reloadAction] are set by
 * the WebView composable and invoked by [goBack]/[reload].
 */
class WebNavigator {
    /**
     * Compose state, so readers recompose on change. Only this module can write it.
     */
    var canGoBack: Boolean by mutableStateOf(false)
        internal set
    var currentUrl: String by mutableStateOf("")
        internal set
    var pageTitle: String by mutableStateOf("")
        internal set

    /**
     * No-op defaults make goBack and reload harmless before a WebView assigns them.
     */
    internal var backAction: () -> Unit = {}
    internal var reloadAction: () -> Unit = {}

    fun goBack() = backAction()

    fun reload() = reloadAction()
}
