/*
 * Holds one academic staff member's full record as plain strings; kotlinx.serialization generates
 * its encoder and decoder.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input that omits any of these keys; fullName
 * is stored as given and is not built from nom, postnom or prenom.
 */
@Serializable
data class AcademicsStaffFull(
    val matricule: String = "",
    val nom: String = "",
    val postnom: String = "",
    val prenom: String = "",
    val fullName: String = "",
    val sexe: String = "",
    val grade: String = "",
    val specialite: String = "",
    val statut: String = "",
    val telephone: String = "",
    val email: String = "",
    val adresse: String = "",
    val nationalite: String = "",
    val dateNaissance: String = "",
    val lieuNaissance: String = "",
    val dateEmbauche: String = "",
    val photo: String = ""
)
