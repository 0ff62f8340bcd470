/*
 * Immutable record of one course-and-room attribution; when not given, ponderation defaults to
 * 10.0 and etat to 0.
 */
package com.dortarel.edumanage.data.repository

data class TeachingSlot(
    val idAttrib:   Int,
    val codeCours:  String,
    val nomCours:   String,
    val codeSalle:  String,
    val nomSalle:   String,
    val annee:      String = "",
    val ponderation: Double = 10.0,
    val etat:       Int    = 0
)
