/*
 * Describes the dashboard payload for kotlinx.serialization, nesting hero, block and context
 * objects.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys decode to default values rather than failing.
 */
@Serializable
data class DashboardResponse(
    val success: Boolean = false,
    val context: String = "",
    val titre: String = "",
    val annee: String = "",
    val annees: List<String> = emptyList(),
    @SerialName("structure_id") val structureId: Int? = null,
    @SerialName("section_id") val sectionId: Int? = null,
    val hero: DashHero = DashHero(),
    val blocs: List<DashBlock> = emptyList(),
    val contextes: DashContexts = DashContexts()
)
