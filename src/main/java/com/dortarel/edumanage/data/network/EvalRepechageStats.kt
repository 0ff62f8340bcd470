/*
 * Immutable counters with a nullable moyenne, which can therefore be absent rather than zero.
 */
package com.dortarel.edumanage.data.network

data class EvalRepechageStats(
    val elevesConvoques: Int,
    val convocations: Int,
    val resultats: Int,
    val reussis: Int,
    val echoues: Int,
    val moyenne: Double?
)
