/*
 * Holds one serializable row of integer counts for a salle and niveau, with every field defaulting
 * to empty or zero.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * Defaults let deserialization accept input missing any field; total is stored as given, not
 * computed from the other counts.
 */
@Serializable
data class SecMaternelleStat(
    val salle: String = "",
    val niveau: String = "",
    val effectif: Int = 0,
    val tb: Int = 0,
    val b: Int = 0,
    val ab: Int = 0,
    val i: Int = 0,
    val na: Int = 0,
    val total: Int = 0,
)
