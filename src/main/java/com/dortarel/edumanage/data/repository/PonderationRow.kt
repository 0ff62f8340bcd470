package com.dortarel.edumanage.data.repository

/** Pondérations d’un cours : cotes maximales et nombre d’évaluations. */
data class PonderationRow(
    val slot: TeachingSlot,
    val maxNormal: Double,
    val maxExam: Double,
    val evaluationCount: Int,
    /** Cours majeur (marqué « Majeur » dans les pondérations) ; aucune donnée synchronisée ne le porte encore. */
    val isMajeur: Boolean = false,
)
