/*
 * Holds a pupil's identity, class, year and parent contact, with optional fields defaulting to
 * empty strings.
 */
package com.dortarel.edumanage.data.repository

data class Student(
    val matricule: String,
    val nom: String,
    val postnom: String,
    val prenom: String,
    val salle: String,
    val annee: String,
    val photo: String?,
    val sexe: String = "",
    val dateNaissance: String = "",
    val lieuNaissance: String = "",
    val adresse: String = "",
    // Parent / responsable.
    val parentNom: String = "",
    val parentTelephone: String = ""
) {
    /**
     * Blank parts are dropped, so "A", "", "C" gives "A C".
     */
    val fullName get() = listOf(nom, postnom, prenom).filter { it.isNotBlank() }.joinToString(" ")
}
