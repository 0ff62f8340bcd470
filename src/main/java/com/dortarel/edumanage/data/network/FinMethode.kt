/*
 * Pairs a code string with a label string; data class equality compares both.
 */
package com.dortarel.edumanage.data.network

data class FinMethode(val code: String, val label: String)
