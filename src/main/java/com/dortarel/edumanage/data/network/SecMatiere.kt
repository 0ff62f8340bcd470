package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/** Matière de référence Sec. */
@Serializable
data class SecMatiere(
    val id: Int = 0,
    val libelle: String = "",
    val max: Double = 0.0
)
