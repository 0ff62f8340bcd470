/*
 * Carries one journal row as immutable values; montant is nullable, whereas equivUsd must always
 * be supplied.
 */
package com.dortarel.edumanage.data.network

data class FinJournalRow(
    val date: String,
    val reference: String,
    val type: String,
    val caisse: String,
    val sousCaisse: String,
    val compte: String,
    val libelle: String,
    val description: String,
    val devise: String,
    val montant: Double?,
    val equivUsd: Double,
)
