package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/** Livre parmi les plus empruntés : titre, auteurs et nombre de prêts. */
@Serializable
data class LibraryTopBook(
    val titre: String = "",
    val auteurs: String = "",
    val prets: Int = 0,
)
