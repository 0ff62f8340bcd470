/*
 * Animates both offsets back to zero with default specs, X first and then Y, since each call
 * suspends until it finishes.
 */
package com.dortarel.edumanage.ui.native_

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun resetOffsets(
    offsetX: Animatable<Float, AnimationVector1D>,
    offsetY: Animatable<Float, AnimationVector1D>,
) {
    offsetX.animateTo(0f)
    offsetY.animateTo(0f)
}
