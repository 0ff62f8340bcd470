package com.dortarel.edumanage.ui.screens.evaluations

import androidx.compose.runtime.Composable

/**
 * Each value must match a label in EvaluationsRegistryScreen character for character, accents
 * included; a label with no matching branch makes that screen return false and show nothing.
 */
val EVALUATION_PAGES = mapOf(
    "interfacegestionperiode.php"          to "Gestion Périodes",
    "evaluations/interfaceappreciationbulletins.php" to "Appréciation du Titulaire",
    "evaluations/interfaceexamenrepechage.php"       to "Examen de Repêchage",
    "evaluations/interfaceavisorientation.php"       to "Avis Orientation (EO2T)",
)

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
