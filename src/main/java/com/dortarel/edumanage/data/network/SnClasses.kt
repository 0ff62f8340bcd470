/*
 * Serializable network payload grouping annee, role, an optional periode, and lists of classes and
 * mineduc entries.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding succeeds when keys are absent: periode stays null,
 * lists empty.
 */
@Serializable
data class SnClasses(
    val annee: String             = "",
    val role: String              = "",
    val periode: SnPeriode?       = null,
    val classes: List<SnClasse>   = emptyList(),
    val mineduc: List<SnMineduc>  = emptyList()
)
