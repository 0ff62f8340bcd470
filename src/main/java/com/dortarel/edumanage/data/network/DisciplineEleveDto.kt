/*
 * Holds identity fields decoded from JSON with kotlinx.serialization.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * Every field defaults to an empty string, so omitted keys decode as blanks.
 */
@Serializable
data class DisciplineEleveDto(
    val matricule: String = "",
    val nom: String = "",
    val postnom: String = "",
    val prenom: String = "",
    val sexe: String = "",
    val classe: String = "",
)
