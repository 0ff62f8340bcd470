/*
 * Records one loan of an exemplaire, with its dates kept as strings and rendu as a boolean.
 */
package com.dortarel.edumanage.data.repository

data class Loan(
    val titre: String,
    val emprunteur: String,
    val codeExemplaire: String,
    val dateEmprunt: String,
    val dateRetour: String,
    val rendu: Boolean
)
