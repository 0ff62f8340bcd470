/*
 * Holds one cote for an idinscription; data-class equality compares both fields, so the same
 * idinscription with a different cote is a different mark.
 */
package com.dortarel.edumanage.data.repository

data class NoteMark(
    val idinscription: Int,
    val cote: Double
)
