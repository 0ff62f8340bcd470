/*
 * Bundles one year value with its periods, semesters and EvalPeriodeAudit entries.
 */
package com.dortarel.edumanage.data.network

data class EvalPeriodesData(
    val annee:     String,
    val periodes:  List<EvalPeriode>,
    val semestres: List<EvalSemestre>,
    val audit:     List<EvalPeriodeAudit>
)
