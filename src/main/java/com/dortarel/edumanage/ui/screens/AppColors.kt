/*
 * Holds the fixed colours, as opaque ARGB values, that the account state screen's composables read
 * through Ac.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.ui.graphics.Color

/** Palette de couleurs de l'écran d'état du compte. */
internal object Ac {
    val Ink = Color(0xFF111827)
    val Ink2 = Color(0xFF374151)
    val Muted = Color(0xFF6B7280)
    val Line = Color(0xFFE5E7EB)
    val Soft = Color(0xFFF6F7F9)
    val Side = Color(0xFFFBFBFC)
    val Brand = Color(0xFF1F3A5F)
    /**
     * SafeBg, SafeLine and SafeInk form one light-green set of background, border and text.
     */
    val SafeBg = Color(0xFFF0FDF4)
    val SafeLine = Color(0xFFBBF7D0)
    val SafeInk = Color(0xFF14532D)
    val Green = Color(0xFF16A34A)
}
