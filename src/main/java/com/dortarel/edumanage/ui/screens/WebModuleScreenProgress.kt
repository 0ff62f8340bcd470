/*
 * Draws a thin progress bar for a loading web module. A soft-tinted 3 dp track holds a gradient
 * fill whose width follows the fraction passed in.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp
import com.dortarel.edumanage.ui.theme.EduColors

/**
 * The AnimatedVisibilityScope receiver means this is called only inside an AnimatedVisibility
 * content block, which decides when the bar is shown. The caller passes an already animated
 * fraction, expected to lie between 0 and 1.
 */
@Composable
internal fun AnimatedVisibilityScope.WebModuleScreenProgress(animatedProgress: Float) {
    // Clipping the outer track also trims the inner fill, so the fill's ends follow the 2 dp
    // rounding. The gradient fades from full primary to 65% alpha, left to right.
    Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(3.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(EduColors.primarySoft)
            ) {
                // The width is the fraction animatedProgress of the track, so 0.4 fills 40%.
                // Reading .value here makes the bar redraw as the animation runs.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(animatedProgress)
                        .fillMaxHeight()
                        .background(
                            Brush.horizontalGradient(
                                colors = listOf(
                                    EduColors.primary,
                                    EduColors.primary.copy(alpha = 0.65f),
                                ),
                            ),
                        ),
                )
            }
}
