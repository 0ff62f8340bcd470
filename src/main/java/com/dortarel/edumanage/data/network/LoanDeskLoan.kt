/*
 * One loan: the copy, its borrower, loan and return dates, and days overdue.
 */
package com.dortarel.edumanage.data.network

data class LoanDeskLoan(
    val explId: Int,
    val titre: String,
    val auteurs: String,
    val membre: String,
    val idEmpr: Int,
    val cote: String,
    val cb: String,
    val date: String,
    val retour: String,
    val joursRetard: Int
)
