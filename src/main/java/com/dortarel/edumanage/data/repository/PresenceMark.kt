package com.dortarel.edumanage.data.repository

/** État de présence d'un élève. */
data class PresenceMark(
    val matricule: String,
    val statut: String,
    val motif: String = "",
)
