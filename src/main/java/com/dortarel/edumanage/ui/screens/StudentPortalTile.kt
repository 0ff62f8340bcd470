package com.dortarel.edumanage.ui.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

// Tuile du portail élève : libellé, icône et couleur.
private data class StudentPortalTile(val label: String, val icon: ImageVector, val color: Color)
