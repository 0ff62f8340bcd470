package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/// Domaine disponible
@Serializable
data class SecDomaine(
    val id: Int = 0,
    val libelle: String = "",
    val categorie: String = "domaine"
)
