/*
 * Shows an EduBanner with the stored message, colour and icon. Dismissing it writes false into the
 * shared visibility state, so any code reading that state can hide the banner.
 */
package com.dortarel.edumanage.ui.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Banner content shown inside the auto banner's animated visibility; dismissing hides it.
 */
internal class EduAutoBannerBody(
    private val message: String?,
    private val color: Color,
    private val icon: ImageVector,
    private val visibleDelegate: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedVisibilityScope,
    ) {
        // A null message is shown as an empty string, so the banner is still drawn rather than
        // skipped.
        EduBanner(message = message ?: "", color = color, icon = icon, onDismiss = { visibleDelegate.value = false })
    }
}
