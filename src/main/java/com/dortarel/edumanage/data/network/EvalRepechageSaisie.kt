/*
 * Immutable row with a course's ids and name, a checked flag, and pourcentage kept as text.
 */
package com.dortarel.edumanage.data.network

data class EvalRepechageSaisie(
    val idAttrib: Int,
    val codeCours: String,
    val nomCours: String,
    val checked: Boolean,
    val pourcentage: String
)
