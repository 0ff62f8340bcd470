package com.dortarel.edumanage.ui.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

// ── Library screen ──────────────────────────────────────────────────────────
internal data class LibTile(
    val label: String,
    val icon: ImageVector,
    val color: Color,
    val webPath: String? = null,
)
