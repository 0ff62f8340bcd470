/*
 * Supplies the body of an AnimatedVisibility block: faq.a as muted 13sp text, which appears and
 * disappears with that animation.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.ui.native_.NativePalette

internal class FaqAnswerContent(private val faq: Faq) {
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        Text(faq.a, color = NativePalette.muted, fontSize = 13.sp, lineHeight = 19.sp)
    }
}
