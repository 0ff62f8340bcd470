/*
 * Applies one drag delta to the banner's offsets by snapping them, with no animation.
 */
package com.dortarel.edumanage.ui.native_

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.geometry.Offset

private class InAppBannerDrag(
    private val offsetX: Animatable<Float, AnimationVector1D>,
    private val amount: Offset,
    private val offsetY: Animatable<Float, AnimationVector1D>,
) {
    suspend fun run() {
        offsetX.snapTo(offsetX.value + amount.x)
        // The clamp keeps the banner from moving below rest. Example: offsetY -10 with a delta of
        // +30 gives 0, and with -30 gives -40.
        offsetY.snapTo((offsetY.value + amount.y).coerceAtMost(0f))
    }

}
