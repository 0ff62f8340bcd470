/*
 * Holds one decoded network reply: a success flag, the classe and periode strings, and lists of
 * periodes, grades, classes and conduites.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a reply that leaves out any field still decodes, giving false,
 * an empty string or an empty list.
 */
@Serializable
data class DisciplineConduiteResponse(
    val success: Boolean = false,
    val classe: String = "",
    val periode: String = "",
    val periodes: List<String> = emptyList(),
    val grades: List<DisciplineGradeDto> = emptyList(),
    val classes: List<String> = emptyList(),
    val conduites: List<DisciplineConduiteDto> = emptyList(),
)
