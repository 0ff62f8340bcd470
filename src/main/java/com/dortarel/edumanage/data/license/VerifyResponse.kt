/*
 * Holds the decoded reply to a license verification request, with a default on every field so
 * absent JSON keys still decode.
 */
package com.dortarel.edumanage.data.license

import kotlinx.serialization.Serializable

@Serializable
data class VerifyResponse(
    val success: Boolean = false,
    val status: String? = null,
    val level: Int? = null,
    val error: String? = null,
    val message: String? = null,
    val ecole_id: String? = null,
    val ecole_nom: String? = null,
    val url_public: String? = null,
    val url_api: String? = null,
    val modules_actifs: List<String> = emptyList()
)
