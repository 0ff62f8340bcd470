/*
 * Holds a decoded section overview: section info, years, periods, a term number, rooms, two
 * permission flags and three display labels.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys missing from the input decode to it; for example, a
 * missing trimestre becomes 1.
 */
@Serializable
data class SecOverview(
    val type: String = "primaire",
    val section: SecSectionInfo = SecSectionInfo(),
    val annee: String = "",
    val annees: List<String> = emptyList(),
    val periodes: List<SecPeriode> = emptyList(),
    val trimestre: Int = 1,
    val salles: List<SecSalle> = emptyList(),
    val canManage: Boolean = false,
    val isTeacher: Boolean = false,
    val apprenant: String = "Écolier",
    val apprenants: String = "Écoliers",
    val encadreur: String = "Enseignant"
)
