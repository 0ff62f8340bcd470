/*
 * Holds m, t and code, each falling back to zero or empty when missing.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class SecAppreciation(val m: Int = 0, val t: Int = 0, val code: String = "")
