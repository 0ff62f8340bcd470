/*
 * Serializable roster holding annee, classe, effectif and a list of AcademicsStudentBrief entries.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * Defaults let missing JSON keys decode as empty or zero.
 */
@Serializable
data class AcademicsRosterResponse(
    val annee: String = "",
    val classe: String = "",
    val effectif: Int = 0,
    val eleves: List<AcademicsStudentBrief> = emptyList(),
)
