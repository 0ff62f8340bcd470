/*
 * Holds one course record for kotlinx.serialization, with moyenne kept as text and the other
 * numeric fields as Int.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys missing from the input decode to 0 or an empty string
 * instead of failing.
 */
@Serializable
data class StaffCourse(
    val id: Int = 0,
    val code: String = "",
    val nom: String = "",
    val ponderation: Int = 0,
    val eleves: Int = 0,
    val evalues: Int = 0,
    val progression: Int = 0,
    val moyenne: String = ""
)
