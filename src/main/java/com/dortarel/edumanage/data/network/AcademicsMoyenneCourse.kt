/*
 * Serializable record of one course's identifiers, name and numeric score values.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization decoding still succeeds when keys are
 * missing.
 */
@Serializable
data class AcademicsMoyenneCourse(
    val idAttrib: Int = 0,
    val codeCours: String = "",
    val nomCours: String = "",
    val cote: Double = 0.0,
    val max: Double = 0.0,
    val pct: Double = 0.0
)
