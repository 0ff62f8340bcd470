/*
 * Kotlinx-serialization model pairing a public link string with a list of EvaLink entries.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let JSON missing either key decode to an empty string or list.
 */
@Serializable
data class EvaLinks(
    @SerialName("public_link") val publicLink: String = "",
    val links: List<EvaLink> = emptyList()
)
