package com.dortarel.edumanage.ui.native_

/**
 * Process-wide readiness flag, set once and read by the native screens.
 */
object SplashGate {
    var ready = false
}
