/*
 * School search reply; missing fields decode as false and empty.
 */
package com.dortarel.edumanage.data.license

import kotlinx.serialization.Serializable

@Serializable
data class SearchSchoolsResponse(
    val success: Boolean = false,
    val schools: List<SchoolHit> = emptyList()
)
