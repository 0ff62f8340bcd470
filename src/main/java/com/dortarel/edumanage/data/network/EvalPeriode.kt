/*
 * Holds one period and its semestre; no field has a default, so callers supply every value.
 */
package com.dortarel.edumanage.data.network

data class EvalPeriode(
    val code: String,
    val nom: String,
    val semestre: String,
    val semestreNom: String,
    val active: Boolean,
    val saisieOuverte: Boolean,
)
