/*
 * Immutable fee record with three Double amounts, string devise and annee, and a schoolId
 * defaulting to null.
 */
package com.dortarel.edumanage.data.repository

data class Fee(
    val id             : Int,
    val nom            : String,
    val montant        : Double,
    val montantFc      : Double,
    val montantDev     : Double,
    val devise         : String,
    val annee          : String,
    val schoolId       : Int? = null,
)
