/*
 * Serializable check entry with key, label, pass flag and detail text, each taking its default
 * when missing from input.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class SystemCheckDto(
    val key: String = "",
    val label: String = "",
    val ok: Boolean = false,
    val detail: String = ""
)
