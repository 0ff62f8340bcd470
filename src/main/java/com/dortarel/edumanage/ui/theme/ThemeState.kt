package com.dortarel.edumanage.ui.theme

import androidx.compose.runtime.mutableStateOf

/**
 * App-wide theme preference, held in a single top-level MutableState.
 *
 * Values:
 *  - "system"  → follow the phone's dark/light setting (default)
 *  - "light"   → always light
 *  - "dark"    → always dark
 *
 * [EduTheme] in Theme.kt reads this through [rememberIsDarkTheme] instead
 * of calling `isSystemInDarkTheme()` directly.
 */
object ThemeState {
    /**
     * Starts as "system"; rememberIsDarkTheme treats any unrecognized value the same way.
     */
    val mode = mutableStateOf("system")
}
