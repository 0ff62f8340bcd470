/*
 * Describes one course entry with a convocation flag and a suggestion flag.
 */
package com.dortarel.edumanage.data.network

/**
 * Both percentage fields are nullable, so anyone reading them must handle a missing value.
 */
data class EvalRepechageCours(
    val idAttrib:  Int,
    val codeCours: String,
    val nomCours:  String,
    val domaine:   String,
    val convoque:  Boolean,
    val pourcentage: Double?,
    val suggere:   Boolean,
    val pourcentageObtenu: Double?
)
