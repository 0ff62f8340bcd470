/*
 * Groups plan lines into four serializable lists; any list missing from the input decodes as an
 * empty list.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class GbPlan(
    val new: List<GbPlanLine> = emptyList(),
    val same: List<GbPlanLine> = emptyList(),
    val conflict: List<GbPlanLine> = emptyList(),
    val empty: List<GbPlanLine> = emptyList(),
)
