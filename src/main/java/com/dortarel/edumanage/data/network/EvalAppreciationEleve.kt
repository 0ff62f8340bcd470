package com.dortarel.edumanage.data.network

/** Appréciation prête à saisir : moyenne + palier + appréciation pré-remplie. */
data class EvalAppreciationEleve(
    val matricule: String,
    val nom: String,
    val sexe: String,
    val moyenne: Double?,
    val palierMoyenne: String,
    val palierCouleur: String,
    val code: String,
    val codeLabel: String,
    val codeCouleur: String,
    val texte: String,
    val conduite: String,
    val enregistre: Boolean,
    val parDefaut: Boolean,
)
