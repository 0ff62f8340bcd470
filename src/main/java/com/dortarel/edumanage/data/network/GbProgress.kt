/*
 * Serializable progress data: periods, students, insights, and improving and declining movers.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * Every list defaults to empty, so absent keys decode to empty lists.
 */
@Serializable data class GbProgress(
    val periods: List<GbProgressPeriod> = emptyList(),
    val students: List<GbProgressStudent> = emptyList(),
    val insights: List<GbProgressInsight> = emptyList(),
    val improving: List<GbProgressMover> = emptyList(),
    val declining: List<GbProgressMover> = emptyList())
