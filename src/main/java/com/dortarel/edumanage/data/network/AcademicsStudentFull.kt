/*
 * Holds one student's full identity, class, contact and parent or guardian details as a flat
 * record of strings, each defaulting to empty so a partial payload still builds an instance.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * Because every property has a default, kotlinx.serialization can decode input that omits any of
 * these keys, leaving those fields as empty strings rather than failing.
 */
@Serializable
data class AcademicsStudentFull(
    val matricule: String = "",
    val numeroPermanent: String = "",
    val nom: String = "",
    val postnom: String = "",
    val prenom: String = "",
    val fullName: String = "",
    val sexe: String = "",
    val dateNaissance: String = "",
    val lieuNaissance: String = "",
    val nationalite: String = "",
    val photo: String = "",
    val classe: String = "",
    val annee: String = "",
    val adresse: String = "",
    val telephone: String = "",
    val email: String = "",
    val pere: String = "",
    val telephonePere: String = "",
    val mere: String = "",
    val telephoneMere: String = "",
    val tuteur: String = "",
    val telephoneTuteur: String = ""
)
