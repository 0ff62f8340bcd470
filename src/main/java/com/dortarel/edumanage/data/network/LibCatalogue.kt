package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

// ── Catalogue & Emprunts ──
@Serializable
data class LibCatalogue(
    val available: Boolean = false,
    val page: Int = 1,
    val per: Int = 20,
    val total: Int = 0,
    val rows: List<LibBook> = emptyList()
)
