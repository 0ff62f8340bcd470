package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/** The error body the school server sends with a failed request. */
@Serializable
data class ApiError(
    val error: String? = null,
    val message: String? = null,
)
