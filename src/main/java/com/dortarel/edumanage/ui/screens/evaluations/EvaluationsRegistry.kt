package com.dortarel.edumanage.ui.screens.evaluations

import androidx.compose.runtime.Composable

/** Shows the screen registered for [label]; returns false when no screen matches. */
@Composable
fun EvaluationsRegistryScreen(
    label: String,
    onBack: () -> Unit,
    onOpenModule: (String) -> Unit,
): Boolean = when (label) {
    "Gestion Périodes"        -> { PeriodesScreen(onBack); true }
    "Appréciation du Titulaire" -> { AppreciationsScreen(onBack); true }
    "Examen de Repêchage"     -> { ExamenRepechageScreen(onBack); true }
    "Avis Orientation (EO2T)" -> { AvisOrientationScreen(onBack); true }
    else -> false
}
