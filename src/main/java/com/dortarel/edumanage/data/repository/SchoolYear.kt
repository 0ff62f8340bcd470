/*
 * Pairs a school year's annee label with its statut text and active flag.
 */
package com.dortarel.edumanage.data.repository

data class SchoolYear(
    val annee: String,
    val statut: String,
    val active: Boolean
)
