/*
 * Immutable option with id, code, libelle and actif flag; equality compares all four.
 */
package com.dortarel.edumanage.data.network

data class FinCaisseOption(
    val id: Int,
    val code: String,
    val libelle: String,
    val actif: Boolean
)
