/*
 * Immutable pairing of a course with a room for a given annee, with every field required.
 */
package com.dortarel.edumanage.data.repository

data class TimetableEntry(
    val codeCours:   String,
    val nomCours:    String,
    val codeSalle:   String,
    val nomSalle:    String,
    val annee:       String
)
