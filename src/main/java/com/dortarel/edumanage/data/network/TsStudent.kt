package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so JSON missing any key still decodes.
 */
@Serializable
data class TsStudent(
    val matricule: String = "",
    val name: String = "",
    val sexe: String = "",
    val classe: String = "",
    val photo: String = "",
)
