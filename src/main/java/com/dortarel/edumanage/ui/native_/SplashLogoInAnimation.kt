/*
 * Waits briefly, then springs the logo value to 1, suspending until the spring settles.
 */
package com.dortarel.edumanage.ui.native_

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import kotlinx.coroutines.delay

/** Logo springs in after 150 ms with a soft overshoot spring. */
internal suspend fun splashLogoInAnimation(logoIn: Animatable<Float, AnimationVector1D>) {
    // Cancelling the caller during this delay leaves the value untouched.
    delay(150)
    // Damping 0.48 is below 1, so the value overshoots past 1 before settling.
    logoIn.animateTo(1f, spring(dampingRatio = 0.48f, stiffness = 200f))
}
