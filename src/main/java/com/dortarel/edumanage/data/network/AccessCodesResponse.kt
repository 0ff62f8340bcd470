/*
 * A serializable list of student access-code records, with annee and total; total is stored as
 * received and is never counted from eleves.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class AccessCodesResponse(
    val annee: String = "",
    val total: Int = 0,
    val eleves: List<AccessCodeStudent> = emptyList(),
)
