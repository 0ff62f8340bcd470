package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so JSON missing any key still decodes. A missing moyenne decodes as null.
 */
@Serializable
data class SecPrimaireStat(
    val salle: String = "",
    val effectif: Int = 0,
    val evalues: Int = 0,
    val moyenne: Double? = null,
    val gd: Int = 0,
    val d: Int = 0,
    val s: Int = 0,
    val rs: Int = 0,
    val e: Int = 0,
)
