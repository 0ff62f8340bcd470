package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so JSON missing any key still decodes. A missing cote decodes as null, distinct from 0.0.
 */
@Serializable
data class AcademicsGradeRow(
    val idinscription: Int = 0,
    val matricule: String = "",
    val fullName: String = "",
    val cote: Double? = null,
)
