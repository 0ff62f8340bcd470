package com.dortarel.edumanage.data.network

/** Champs éditables du candidat */
data class SecCandidatEdit(
    val id:                Int,
    val numeroCandidat:    String,
    val centre:            String,
    val statut:            String,
    val pourcentage:       String,
    val ecoleOrientation:  String,
    val dateOrientation:   String,
    val observations:      String
)
