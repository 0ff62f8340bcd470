/*
 * Holds one student record for kotlinx.serialization; map entries may be null.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * Defaults make every field optional when decoding.
 */
@Serializable
data class MineducStudent(
    val matricule: String = "",
    val fullName: String = "",
    val values: Map<String, String?> = emptyMap()
)
