/*
 * Holds one result record, a string identifier, a name, integer counts and three optional score
 * fields, decoded and encoded through kotlinx.serialization.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload missing any key still decodes; absent total, pct and
 * rang stay null rather than zero.
 */
@Serializable
data class SecResultatOfficiel(
    val matricule     : String  = "",
    val nom           : String  = "",
    val saisies       : Int     = 0,
    val attendues     : Int     = 0,
    val manquantes    : Int     = 0,
    val tb            : Int     = 0,
    val b             : Int     = 0,
    val ab            : Int     = 0,
    val total         : Double? = null,
    val pct           : Double? = null,
    val rang          : Int?    = null
)
