/*
 * Immutable value holding a teacher's identity, contact details and lists of classes and courses;
 * only matricule and the three name parts must be supplied, and the other fields default to empty
 * strings, empty lists or a null photo.
 */
package com.dortarel.edumanage.data.repository

/**
 * Equality, hashCode and copy() come from the data class and cover all twelve constructor
 * properties.
 */
data class TeacherProfile(
    val matricule:  String,
    val nom:        String,
    val postnom:    String,
    val prenom:     String,
    val sexe:       String       = "",
    val email:      String       = "",
    val telephone:  String       = "",
    val adresse:    String       = "",
    val grade:      String       = "",
    val photo:      String?      = null,
    val classes:    List<String> = emptyList(),
    val courses:    List<String> = emptyList()
) {
    // Non-blank name parts joined by a single space
    val fullName: String get() = listOf(nom, postnom, prenom).filter { it.isNotBlank() }.joinToString(" ")
}
