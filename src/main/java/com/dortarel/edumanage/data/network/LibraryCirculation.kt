package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Circulation du tableau de bord bibliothèque : prêts des 30 derniers jours, évolution et taux (%). */
@Serializable
data class LibraryCirculation(
    @SerialName("this_m") val thisM: Int = 0,
    val evol: Int = 0,
    val pct: Int = 0,
)
