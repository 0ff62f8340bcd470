/*
 * Immutable fee line holding a year, USD and FC amounts, and an estArriere flag.
 */
package com.dortarel.edumanage.data.network

data class FinApercuLigne(
    val nomFrais: String,
    val annee: String,
    val montantUsd: Double,
    val montantFc: Double,
    val estArriere: Boolean
)
