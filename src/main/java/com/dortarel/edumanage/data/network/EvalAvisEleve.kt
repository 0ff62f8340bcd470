/*
 * Immutable per-eleve record of identity fields, avis and groupe; pourcentage is nullable, so
 * readers must handle its absence.
 */
package com.dortarel.edumanage.data.network

data class EvalAvisEleve(
    val matricule: String,
    val nom: String,
    val classe: String,
    val sexe: String,
    val lieuNaissance: String,
    val dateNaissance: String,
    val avis: String,
    val groupe: String,
    val pourcentage: Double?
)
