/*
 * Holds one staff member's summary as decoded from JSON by kotlinx.serialization.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * Every field defaults to an empty string, so keys missing from the JSON still decode.
 */
@Serializable
data class AcademicsStaffBrief(
    val matricule: String = "",
    val fullName: String = "",
    val sexe: String = "",
    val grade: String = "",
    val telephone: String = "",
    val email: String = "",
    val statut: String = "",
    val photo: String = "",
)
