package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/** Compteurs agrégés de la bibliothèque. */
@Serializable
data class LibraryStats(
    val notices: Int = 0,
    val exemplaires: Int = 0,
    val membres: Int = 0,
    val prets: Int = 0,
    val retards: Int = 0,
    val dispo: Int = 0
)
