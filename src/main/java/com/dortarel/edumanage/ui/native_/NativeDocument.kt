/*
 * Holds a document entry's title, detail text and open callback.
 */
package com.dortarel.edumanage.ui.native_

data class NativeDocument(
    val title: String,
    val detail: String,
    val onOpen: () -> Unit
)
