/*
 * Models a serializable roster reply that carries a class, date, period, list of class names,
 * total and student entries.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode replies that leave out any
 * key.
 */
@Serializable
data class DisciplinePresenceRosterResponse(
    val success: Boolean = false,
    val classe: String = "",
    val date: String = "",
    val periode: String = "",
    val classes: List<String> = emptyList(),
    val total: Int = 0,
    val eleves: List<DisciplinePresenceStudentDto> = emptyList(),
)
