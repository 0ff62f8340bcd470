/*
 * A serializable record of one student's access-code state; every property has a default, so
 * fields missing from the input decode as empty strings or false.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class AccessCodeStudent(
    val matricule: String = "",
    val fullName: String = "",
    val classe: String = "",
    val hasCode: Boolean = false,
    val active: Boolean = false,
    val codePlain: String = "",
    val expiresAt: String = "",
    val lastUsed: String = "",
)
