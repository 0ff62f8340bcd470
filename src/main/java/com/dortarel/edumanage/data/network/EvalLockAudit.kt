package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

// ── Verrouillage des notes ─────────────────────
@Serializable
data class EvalLockAudit(
    val periode: String = "", val scope: String = "",
    val action: String = "", val username: String = "", val createdAt: String = ""
)
