/*
 * Login-screen palette: opaque ARGB colors plus translucent whites for glass-style surfaces and
 * softened text.
 */
package com.dortarel.edumanage.ui.screens.login

import androidx.compose.ui.graphics.Color

object AccessColors {
    val night = Color(0xFF041334)
    val deep = Color(0xFF07215A)
    val royal = Color(0xFF0B4FD8)
    val sky = Color(0xFF3D8BFF)
    val cyan = Color(0xFF22D3EE)
    val violet = Color(0xFF8B5CF6)
    val mint = Color(0xFF34D399)
    val amber = Color(0xFFFBBF24)
    val rose = Color(0xFFFB7185)
    /**
     * The leading byte is alpha: 0x1F gives about 12% white, 0x33 about 20%.
     */
    val glass = Color(0x1FFFFFFF)
    val glassLine = Color(0x33FFFFFF)
    val textSoft = Color(0xCCE6EEFF)
}
