/*
 * Serializable record of one item with a kind, title, optional date, maximum and coefficient.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing keys still decode.
 */
@Serializable
data class GbItem(
    val id: Int = 0,
    val kind: String = "interro",
    val title: String = "",
    val date: String? = null,
    val max: Double = 20.0,
    val coef: Double = 1.0,
    val counted: Boolean = true,
)
