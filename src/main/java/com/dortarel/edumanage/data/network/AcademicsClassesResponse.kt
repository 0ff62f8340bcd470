/*
 * Serializable response holding annee, total and a list of AcademicsClass; absent keys fall back
 * to defaults, and total is not checked against the list.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AcademicsClassesResponse(
    @SerialName("annee") val annee: String = "",
    @SerialName("total") val total: Int = 0,
    @SerialName("classes") val classes: List<AcademicsClass> = emptyList()
)
