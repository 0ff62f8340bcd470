/*
 * Holds one convocation record for kotlinx.serialization, where any absent field decodes as an
 * empty string.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class DiscConvocation(
    val date: String = "",
    val rdv: String = "",
    val motif: String = "",
    val statut: String = ""
)
