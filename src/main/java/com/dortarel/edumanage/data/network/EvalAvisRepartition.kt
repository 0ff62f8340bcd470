/*
 * Immutable pair of an avis string and its nombre count.
 */
package com.dortarel.edumanage.data.network

data class EvalAvisRepartition(
    val avis: String,
    val nombre: Int
)
