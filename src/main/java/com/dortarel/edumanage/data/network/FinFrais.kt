/*
 * Immutable record of an id, four strings, five Double amounts and two Boolean flags, compared by
 * value.
 */
package com.dortarel.edumanage.data.network

data class FinFrais(
    val id: Int,
    val nom: String,
    val annee: String,
    val devise: String,
    val montantBase: Double,
    val exigible: Double,
    val paye: Double,
    val restant: Double,
    val restantFc: Double,
    val estArriere: Boolean,
    val selectionnable: Boolean,
)
