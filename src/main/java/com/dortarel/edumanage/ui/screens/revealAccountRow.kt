/*
 * Moves a row's appear value to 1 after a wait set by its index, so rows enter one after another.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

// File: com/dortarel/edumanage/ui/screens/revealAccountRow.kt
private suspend fun revealAccountRow(index: Int, appear: Animatable<Float, AnimationVector1D>) {
    // For example, index 3 waits 180 ms and then animates for 320 ms.
    delay(index * 60L); appear.animateTo(1f, tween(320))
}
