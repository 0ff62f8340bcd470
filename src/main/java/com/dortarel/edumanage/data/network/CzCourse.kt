/*
 * Serializable course record; every field has a default, so kotlinx decoding accepts input that
 * omits any key.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class CzCourse(
    val idAttrib: Int = 0,
    val classe: String = "",
    val cours: String = "",
    val codeCours: String = "",
    val ponderation: Double = 0.0,
    val excluExamen: Boolean = false,
    val niveau: String = "",
    val anScol: String = "",
)
