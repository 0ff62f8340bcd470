/*
 * Serializable value/label pair; each field defaults to empty when absent.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class DashOption(
    val valeur: String = "",
    val label: String = ""
)
