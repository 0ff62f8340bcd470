/*
 * Serializable pupil record where every property has a default, so absent keys still decode.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class EvaPupil(
    val id: Int = 0,
    val name: String = "",
    val entered: Int = 0,
    val total: Int = 0,
    val missing: List<String> = emptyList()
)
