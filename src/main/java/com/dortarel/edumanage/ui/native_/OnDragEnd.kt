/*
 * On drag release, dismisses the item if it was pulled sideways past dismissX or upward past
 * dismissY, and otherwise springs both offsets back to zero.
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

internal suspend fun onDragEnd(
    scope: CoroutineScope,
    offsetX: Animatable<Float, AnimationVector1D>,
    dismissX: Float,
    onDismiss: () -> Unit,
    offsetY: Animatable<Float, AnimationVector1D>,
    dismissY: Float,
) {
    when {
        abs(offsetX.value) > dismissX -> {
            // Flies off on the side it was dragged: with dismissX 100 and offset -150 the target
            // is -400.
            val target = if (offsetX.value > 0) dismissX * 4 else -dismissX * 4
            offsetX.animateTo(target, tween(160))
            onDismiss()
        }

        // Only upward drags count, since applyDrag keeps offsetY at or below zero.
        offsetY.value < -dismissY -> onDismiss()

        else -> {
            scope.launch { settleOffsetX(offsetX) }
            offsetY.animateTo(
                0f,
                animationSpec = spring(
                    dampingRatio = Spring.DampingRatioNoBouncy,
                    stiffness = Spring.StiffnessMedium,
                ),
            )
        }
    }
}
