package com.dortarel.edumanage.ui.nav

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * Android: sets the activity's status bar appearance. [darkIcons] is passed to
 * `isAppearanceLightStatusBars`; `true` selects the light appearance, which draws dark icons.
 */
@Composable
fun SetStatusBarIcons(darkIcons: Boolean) {
    val view = LocalView.current
    // Don't touch the window while rendering in edit mode (e.g. @Preview).
    if (view.isInEditMode) return
    // Runs after each successful composition, so the latest darkIcons is the one applied.
    SideEffect {
        // If the context is not an Activity, such as a wrapped context, nothing changes.
        val window = (view.context as? Activity)?.window ?: return@SideEffect
        WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = darkIcons
    }
}
