/*
 * Serializable action entry whose defaults let any absent field decode as an empty string or null
 * instead of failing.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class DashAction(
    val label: String = "",
    val icone: String = "",
    val url: String? = null,
    val key: String? = null,
    val context: DashContextTarget? = null,
    val couleur: String? = null,
    val confirmation: String? = null,
)
