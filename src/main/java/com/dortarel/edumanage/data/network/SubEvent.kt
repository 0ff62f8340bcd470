/*
 * Serializable dated text entry with an amount, every field a plain string.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class SubEvent(
    val date : String = "",
    val text : String = "",
    val amount: String = "",
)
