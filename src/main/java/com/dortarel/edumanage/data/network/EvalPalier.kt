package com.dortarel.edumanage.data.network

/** Palier (libellé + couleur + description) entre les bornes min et max. */
data class EvalPalier(
    val code: String, val label: String, val couleur: String,
    val min: Double, val max: Double, val texte: String,
)
