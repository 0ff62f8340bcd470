package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/** Une période de notes : cote obtenue sur le maximum de la période. */
@Serializable
data class TsNotePeriod(
    val code: String = "",
    val label: String = "",
    val cote: Double? = null,
    val max: Double = 0.0,
)
