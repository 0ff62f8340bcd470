/*
 * Pairs an idinscription and periode string with a Double cote; equality is by value.
 */
package com.dortarel.edumanage.data.network

data class CzNote(val idinscription: Int, val periode: String, val cote: Double)
