/*
 * Immutable record of three strings with value-based equals, hashCode and copy.
 */
package com.dortarel.edumanage.data.network

data class FinEleve(
    val matricule: String,
    val nom: String,
    val classe: String,
)
