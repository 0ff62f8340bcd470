package com.dortarel.edumanage.data.prefs

import kotlinx.serialization.Serializable

/**
 * Snapshot d'un compte authentifié, sérialisable.
 */
@Serializable
data class SavedAccount(
    val schoolConfig: String,
    val schoolId: String,
    val schoolName: String,
    val apiBase: String,
    val userId: String,
    val userName: String,
    val role: String,
    val accessToken: String,
    val refreshToken: String,
    /** Matricule — optionnel. */
    val matricule: String? = null,
    /** Structure scope — optionnel. */
    val structureScope: Int? = null,
)
