/*
 * Holds one serializable record of an id, code, label and counts; JSON keys that are absent take
 * the defaults.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class ComplexeNiveauDto(
    val id: Int = 0,
    val code: String = "",
    val libelle: String = "",
    val classes: Int = 0,
    val eleves: Int = 0,
)
