/*
 * One copy at the loan desk; by default it is not lent and has no borrower.
 */
package com.dortarel.edumanage.data.network

data class LoanDeskItem(
    val explId: Int,
    val cb: String,
    val cote: String,
    val titre: String,
    val auteurs: String,
    val estPrete: Boolean = false,
    val emprunteur: String = ""
)
