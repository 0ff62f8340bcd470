/*
 * Pairs a matricule with an appreciation code and its text.
 */
package com.dortarel.edumanage.data.network

data class EvalAppreciationLigne(
    val matricule: String,
    val code: String,
    val texte: String,
)
