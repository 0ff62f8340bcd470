/*
 * Bundles a title, a message and a callback to run on confirmation.
 */
package com.dortarel.edumanage.ui.screens

internal data class PendingConfirm(
    val title: String,
    val message: String,
    val onConfirm: () -> Unit,
)
