/*
 * A serializable record of one item with its label, category, maximum value, position and active
 * flag.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization accepts input with any key missing.
 */
@Serializable
data class SecProgItem(
    val id: Int = 0,
    val libelle: String = "",
    val categorie: String = "matiere",
    val categorieLibelle: String = "",
    val max: Double = 0.0,
    val ordre: Int = 0,
    val actif: Boolean = true,
)
