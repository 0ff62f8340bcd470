/*
 * Serializable pair of m and code; absent keys decode to 0 and "NA" respectively.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class SecSynthese(
    val m: Int = 0,
    val code: String = "NA"
)
