/*
 * Serializable row where an absent max decodes to null and other absent fields fall back to zero,
 * empty text or false.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class MineducRow(
    val id: Int = 0,
    val label: String = "",
    val max: Double? = null,
    val qualitative: Boolean = false,
)
