/*
 * Serializable level holding its items and a total; every field defaults, so decoding can omit any
 * key.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class SecProgNiveau(
    val id: Int = 0,
    val libelle: String = "",
    val code: String = "",
    val total: Double = 0.0,
    val items: List<SecProgItem> = emptyList()
)
