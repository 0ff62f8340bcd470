/*
 * Serializable record of six strings, each defaulting to empty, so JSON missing any of these keys
 * still decodes.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class DisciplineStudentProfileDto(
    val matricule: String = "",
    val nom: String = "",
    val postnom: String = "",
    val prenom: String = "",
    val classe: String = "",
    val sexe: String = "",
)
