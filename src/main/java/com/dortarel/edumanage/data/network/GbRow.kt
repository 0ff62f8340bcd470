/*
 * Holds one row's optional note and percent plus two counts that default to zero.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class GbRow(
    val note: Double? = null,
    val percent: Double? = null,
    val count: Int = 0,
    val missing: Int = 0
)
