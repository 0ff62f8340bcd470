package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * Both counts default to zero when the reply omits them.
 */
@Serializable
data class IdentityDecisionResponse(
    val done: Int = 0,
    val pending: Int = 0,
)
