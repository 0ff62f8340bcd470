/*
 * Pairs a matricule with its portal codes; absent codes decode as an empty list.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class PortalFamilleResponse(
    val matricule: String = "",
    val codes: List<PortalFamilleCode> = emptyList()
)
