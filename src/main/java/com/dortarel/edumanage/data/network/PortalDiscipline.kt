/*
 * Holds a discipline record decoded with kotlinx.serialization, grouping conduct, attendance and
 * lists of incidents, sanctions, convocations and decisions.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so missing keys still decode; an empty object yields available
 * false and empty lists.
 */
@Serializable
data class PortalDiscipline(
    val available: Boolean = false,
    val message: String = "",
    val annee: String = "",
    val classe: String = "",
    val conduite: DiscConduct = DiscConduct(),
    val presences: DiscPresence = DiscPresence(),
    val incidents: List<DiscIncident> = emptyList(),
    val sanctions: List<DiscSanction> = emptyList(),
    val convocations: List<DiscConvocation> = emptyList(),
    val decisions: List<DiscDecision> = emptyList(),
)
