/*
 * Serializable student card result whose defaults let missing keys decode as false or empty
 * strings.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class StudentCard(
    val success : Boolean = false,
    val matricule : String = "",
    val type : String = "",
    val nom : String = "",
    val classe : String = "",
    val annee : String = "",
    val html : String = "",
)
