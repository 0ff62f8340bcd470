/*
 * Serializable response holding a list of AcademicsGradeRow entries; every field has a default, so
 * JSON missing a key still decodes, with maxCote becoming 20.0.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class AcademicsGradesResponse(
    val annee: String = "",
    val classe: String = "",
    val cours: String = "",
    val periode: String = "",
    val idAttrib: Int = 0,
    val maxCote: Double = 20.0,
    val eleves: List<AcademicsGradeRow> = emptyList(),
)
