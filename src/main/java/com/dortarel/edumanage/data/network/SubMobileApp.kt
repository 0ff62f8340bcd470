package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Mobile-app subscription state. */
@Serializable
data class SubMobileApp(
    val active: Boolean = false,
    val included: Boolean = false,
    val entitled: Boolean = false,
    @SerialName("admin_blocked") val adminBlocked: Boolean = false,
    @SerialName("school_code") val schoolCode: String = "",
)
