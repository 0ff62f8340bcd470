/*
 * Maps evaluation page paths to their titles.
 */
package com.dortarel.edumanage.ui.screens.evaluations

/**
 * Keys are relative paths; one lacks the evaluations/ folder.
 */
val EVALUATION_PAGES = mapOf(
    "interfacegestionperiode.php"          to "Gestion Périodes",
    "evaluations/interfaceappreciationbulletins.php" to "Appréciation du Titulaire",
    "evaluations/interfaceexamenrepechage.php"       to "Examen de Repêchage",
    "evaluations/interfaceavisorientation.php"       to "Avis Orientation (EO2T)",
)
