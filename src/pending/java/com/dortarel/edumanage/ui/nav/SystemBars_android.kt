package com.dortarel.edumanage.ui.nav

import android.app.Activity

import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

@Composable
actual fun SetStatusBarIcons(dark: Boolean) {
    val view = LocalView.current
    // No-op in the layout editor / preview, where there is no real Window.
    if (view.isInEditMode) return
    SideEffect {
        val window = (view.context as? Activity)?.window ?: return@SideEffect
        WindowCompat.getInsetsController(window, view).apply {
            // false => light icons (for a dark background); true => dark icons (for a light screen).
            isAppearanceLightStatusBars = dark
        }
    }
}
