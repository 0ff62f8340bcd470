/*
 * Immutable holder of annee and periode choices, eleves, garcons, filles and total counts,
 * repartition entries, champsManquants and exportUrl; equality compares every field.
 */
package com.dortarel.edumanage.data.network

data class EvalAvisData(
    val annee: String,
    val annees: List<String>,
    val periode: String,
    val periodeNom: String,
    val periodes: List<EvalOption>,
    val classes: List<String>,
    val eleves: List<EvalAvisEleve>,
    val garcons: Int,
    val filles: Int,
    val total: Int,
    val repartition: List<EvalAvisRepartition>,
    val champsManquants: List<String>,
    val exportUrl: String
)
