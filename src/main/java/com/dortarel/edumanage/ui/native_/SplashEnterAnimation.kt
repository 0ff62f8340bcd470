/*
 * Suspends the caller while driving the given value to 1, returning once the animation finishes.
 */
package com.dortarel.edumanage.ui.native_

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

/** Stage animates in to 1 over 600 ms. */
internal suspend fun splashEnterAnimation(enter: Animatable<Float, AnimationVector1D>) {
    // animateTo cancels any animation already running on this Animatable, so a concurrent call
    // cuts the other short.
    enter.animateTo(1f, tween(600, easing = FastOutSlowInEasing))
}
