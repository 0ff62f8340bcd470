/*
 * Moves the banner back to rest, animating X to zero and then Y, in turn, because each animateTo
 * suspends until it ends.
 */
package com.dortarel.edumanage.ui.native_

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

private class InAppBannerReset(
    private val offsetX: Animatable<Float, AnimationVector1D>,
    private val offsetY: Animatable<Float, AnimationVector1D>,
) {
    suspend fun run() {
        offsetX.animateTo(0f)
        offsetY.animateTo(0f)
    }

}
