/*
 * Holds a serializable summary of one student record, with every field kept as plain text.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * Every property defaults to an empty string, so kotlinx.serialization treats each one as optional
 * and decodes missing keys as empty.
 */
@Serializable
data class AcademicsStudentBrief(
    val matricule: String = "",
    val nom: String = "",
    val postnom: String = "",
    val prenom: String = "",
    val fullName: String = "",
    val sexe: String = "",
    val photo: String = "",
    val dateNaissance: String = "",
    val tuteur: String = "",
    val telephoneTuteur: String = "",
    val classe: String = ""
)
