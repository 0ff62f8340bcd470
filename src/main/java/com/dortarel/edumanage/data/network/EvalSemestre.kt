/*
 * Immutable pair of code and nom; data-class equality compares both fields.
 */
package com.dortarel.edumanage.data.network

data class EvalSemestre(
    val code: String,
    val nom: String
)
