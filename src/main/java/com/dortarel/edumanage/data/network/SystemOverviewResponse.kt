/*
 * Serializable overview reply carrying a success flag, counts and module entries, each falling
 * back to its default when absent.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class SystemOverviewResponse(
    val success: Boolean = false,
    val counts: SystemCounts = SystemCounts(),
    val modules: List<SystemModuleEntry> = emptyList()
)
