/*
 * One search hit as type, label and ref strings, each defaulting to empty.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class SystemSearchResultDto(
    val type: String = "",
    val label: String = "",
    val ref: String = ""
)
