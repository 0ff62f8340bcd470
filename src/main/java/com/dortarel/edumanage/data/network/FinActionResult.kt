package com.dortarel.edumanage.data.network

// ---------------------------------------------------------------------------
// FIN response types
// ---------------------------------------------------------------------------

data class FinActionResult(
    val success: Boolean,
    val message: String,
)
