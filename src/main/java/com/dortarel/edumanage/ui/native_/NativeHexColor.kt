package com.dortarel.edumanage.ui.native_

import androidx.compose.ui.graphics.Color

/** Couleur « #RRGGBB » (ou « RRGGBB ») lue dans le texte, ou [fallback] si elle est vide ou illisible. */
fun String.nativeHexColor(fallback: Color): Color =
    removePrefix("#").takeIf { it.length == 6 }?.toLongOrNull(16)?.let { Color(0xFF000000 or it) } ?: fallback
