/*
 * Springs the horizontal offset back to zero with no bounce at medium stiffness and suspends until
 * done. onDragEnd launches it separately so Y can settle alongside it.
 */
package com.dortarel.edumanage.ui.native_

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring

internal suspend fun settleOffsetX(offsetX: Animatable<Float, AnimationVector1D>) {
    offsetX.animateTo(
        0f,
        animationSpec = spring(
            dampingRatio = Spring.DampingRatioNoBouncy,
            stiffness = Spring.StiffnessMedium,
        ),
    )
}
