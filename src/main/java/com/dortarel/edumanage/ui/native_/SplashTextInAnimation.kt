/*
 * Waits, then eases the text value to 1, suspending until done.
 */
package com.dortarel.edumanage.ui.native_

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

/** Text animates in 250 ms after launch. */
internal suspend fun splashTextInAnimation(textIn: Animatable<Float, AnimationVector1D>) {
    delay(250)
    // Including the delay, this ends 1050 ms after the call, later than the 600 ms stage enter if
    // both start together.
    textIn.animateTo(1f, tween(800, easing = FastOutSlowInEasing))
}
