package com.dortarel.edumanage.ui.nav

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable

/**
 * Delegates to Compose's [BackHandler] on Android (intercepts the system back gesture).
 */
@Composable
fun PlatformBackHandler(enabled: Boolean, onBack: () -> Unit) {
    // When enabled is false, this handler leaves the back gesture to other handlers.
    BackHandler(enabled, onBack)
}
