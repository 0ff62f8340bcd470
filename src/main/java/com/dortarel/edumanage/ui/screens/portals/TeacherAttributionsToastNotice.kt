/*
 * Renders the pending toast inside an animated-visibility slot from shared state, so it redraws
 * when the caller sets or clears the message.
 */
package com.dortarel.edumanage.ui.screens.portals

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.dortarel.edumanage.ui.native_.NativeNotice

/** Shows the current toast message, if any, as a notice. */
internal class TeacherAttributionsToastNotice(val toastState: MutableState<Pair<String, Boolean>?>) {
    @Composable
    operator fun invoke(
        scope: AnimatedVisibilityScope
    ) {
        // Null draws nothing; the pair gives the text and its error flag.
        toastState.value?.let { (text, error) ->
            NativeNotice(text, error)
        }
    }
}
