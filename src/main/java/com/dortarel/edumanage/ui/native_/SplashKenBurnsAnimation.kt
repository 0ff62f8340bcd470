/*
 * Suspends while the slow push-in progress value runs from its current value to 1.
 */
package com.dortarel.edumanage.ui.native_

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

/** Ken Burns push-in, animated to 1 over 3.2 s. */
internal suspend fun splashKenBurnsAnimation(ken: Animatable<Float, AnimationVector1D>) {
    // The tween starts from the current value, so an Animatable already at 1 shows no change for
    // the whole 3200 ms.
    ken.animateTo(1f, tween(3200, easing = FastOutSlowInEasing))
}
