package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Conduite : note sur [sur], absences, retards, incidents et observation. */
@Serializable
data class PortalConduite(
    val code: String = "",
    val label: String = "",
    val couleur: String = "",
    val score: Double? = null,
    val sur: Int = 20,
    @SerialName("absences_nj") val absencesNj: Int = 0,
    @SerialName("absences_j") val absencesJ: Int = 0,
    val retards: Int = 0,
    val incidents: Int = 0,
    val observation: String = "",
)
