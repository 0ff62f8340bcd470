package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

// ── Contextes écoles & sections ───
@Serializable
data class DashContexts(
    val ecoles: List<DashSchool> = emptyList(),
    val sections: List<DashSection> = emptyList(),
)
