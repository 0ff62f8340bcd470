/*
 * Waits, then drives the sweep value linearly past 1, finishing 1800 ms after the call.
 */
package com.dortarel.edumanage.ui.native_

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

/** Light sweep runs linearly to 1.6 after a 700 ms delay. */
internal suspend fun splashSweepAnimation(sweep: Animatable<Float, AnimationVector1D>) {
    delay(700)
    // The 1.6 target lets the sweep run beyond the unit range; starting from 0, it reads 0.8 at
    // 550 ms.
    sweep.animateTo(1.6f, tween(1100, easing = LinearEasing))
}
