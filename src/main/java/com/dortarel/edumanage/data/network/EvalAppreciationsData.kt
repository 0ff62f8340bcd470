/*
 * Immutable holder of classes, periodes and paliers lists beside eleves for one classe and
 * periode; message may be null.
 */
package com.dortarel.edumanage.data.network

data class EvalAppreciationsData(
    val annee: String,
    val classes: List<String>,
    val periodes: List<String>,
    val paliers: List<EvalPalier>,
    val classe: String,
    val periode: String,
    val eleves: List<EvalAppreciationEleve>,
    val message: String?
)
