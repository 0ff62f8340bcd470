/*
 * Renders the current login error message inside an ErrorBanner as animated-visibility content.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class LoginErrorContent(
    private val errorState: MutableState<String?>,
) {
    @Composable
    operator fun invoke(visibilityScope: AnimatedVisibilityScope) {
        // A null error is shown as an empty string.
        ErrorBanner(errorState.value.orEmpty())
    }
}
