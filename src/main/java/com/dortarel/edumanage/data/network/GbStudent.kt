/*
 * Student record; every field defaults to empty, so absent keys still decode.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class GbStudent(
    val matricule: String = "",
    val name: String = "",
    val sexe: String = "",
)
