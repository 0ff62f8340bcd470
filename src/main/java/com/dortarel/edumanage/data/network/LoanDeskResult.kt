/*
 * Reports ok and msg; retour defaults to empty, illimite to false.
 */
package com.dortarel.edumanage.data.network

data class LoanDeskResult(
    val ok: Boolean, val msg: String,
    val retour: String = "", val illimite: Boolean = false
)
