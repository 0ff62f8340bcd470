/*
 * Decodes a reply carrying a success flag, id_attrib, ponderation, etat and the
 * nb_evaluations_affectees count.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Thanks to the defaults, absent keys decode as false or zero.
 */
@Serializable
data class AcademicsPonderationResponse(
    val success: Boolean = false,
    @SerialName("id_attrib") val idAttrib: Int = 0,
    val ponderation: Double = 0.0,
    val etat: Int = 0,
    @SerialName("nb_evaluations_affectees") val nbEvaluationsAffectees: Int = 0,
)
