/*
 * Decides what happens when a drag on the banner ends: fling it off sideways, dismiss it upward,
 * or spring it back to rest. It reads the offsets that InAppBannerDrag builds up.
 */
package com.dortarel.edumanage.ui.native_

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

private class InAppBannerRelease(
    private val offsetX: Animatable<Float, AnimationVector1D>,
    private val dismissX: Float,
    private val onDismiss: () -> Unit,
    private val offsetY: Animatable<Float, AnimationVector1D>,
    private val dismissY: Float,
) {
    suspend fun run(scope: CoroutineScope) {
        val ax = abs(offsetX.value)
        // The sideways check runs first. Example: with dismissX 100 and offsetX -150, the banner
        // slides to -400 over 160 ms, and onDismiss runs only after that animation ends.
        if (ax > dismissX) {
            offsetX.animateTo(if (offsetX.value > 0) dismissX * 4 else -dismissX * 4, tween(160))
            onDismiss()
        } else if (offsetY.value < -dismissY) {
            // Only upward travel can reach here, since the drag clamps offsetY to zero or below;
            // there is no exit animation.
            onDismiss()
        } else {
            // The X spring is launched in scope so both axes return together, while run suspends
            // until Y settles.
            scope.launch { offsetX.animateTo(0f, spring(stiffness = Spring.StiffnessMedium)) }
            offsetY.animateTo(0f, spring(stiffness = Spring.StiffnessMedium))
        }
    }

}
