/*
 * Pairs one idinscription and exam date with its list of EvalRepechageCours entries.
 */
package com.dortarel.edumanage.data.network

data class EvalRepechageDetail(
    val idinscription: Int,
    val dateExamen:    String,
    val cours:         List<EvalRepechageCours>
)
