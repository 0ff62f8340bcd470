/*
 * Shifts both drag offsets by the pointer delta at once, with no animation.
 */
package com.dortarel.edumanage.ui.native_

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.geometry.Offset

internal suspend fun applyDrag(
    offsetX: Animatable<Float, AnimationVector1D>,
    offsetY: Animatable<Float, AnimationVector1D>,
    amount: Offset,
) {
    offsetX.snapTo(offsetX.value + amount.x)
    // Capped at 0 so only upward drags move it: -10 plus 25 yields 0.
    offsetY.snapTo((offsetY.value + amount.y).coerceAtMost(0f))
}
