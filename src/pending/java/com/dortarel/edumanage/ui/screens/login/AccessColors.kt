/*
 * Login-screen palette: opaque ARGB colors plus translucent whites for glass-style surfaces and
 * softened text.
 */
package com.dortarel.edumanage.ui.screens.login

import androidx.compose.ui.graphics.Color

object AccessColors {
    val Night = Color(0xFF041334)
    val Deep = Color(0xFF07215A)
    val Royal = Color(0xFF0B4FD8)
    val Sky = Color(0xFF3D8BFF)
    val Cyan = Color(0xFF22D3EE)
    val Violet = Color(0xFF8B5CF6)
    val Mint = Color(0xFF34D399)
    val Amber = Color(0xFFFBBF24)
    val Rose = Color(0xFFFB7185)
    /**
     * The leading byte is alpha: 0x1F gives about 12% white, 0x33 about 20%.
     */
    val Glass = Color(0x1FFFFFFF)
    val GlassLine = Color(0x33FFFFFF)
    val TextSoft = Color(0xCCE6EEFF)
}
