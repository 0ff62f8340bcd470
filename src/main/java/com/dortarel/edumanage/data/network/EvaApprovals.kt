package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/** List of pending items. */
@Serializable
data class EvaApprovals(
    val pending: List<EvaPending> = emptyList()
)
