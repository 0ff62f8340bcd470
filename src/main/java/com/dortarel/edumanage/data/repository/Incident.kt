/*
 * Carries one incident keyed by reference, with an integer gravite and a string statut; annee and
 * periode may be omitted.
 */
package com.dortarel.edumanage.data.repository

data class Incident(
    val reference: String,
    val matricule: String,
    val classe: String,
    val type: String,
    val gravite: Int,
    val description: String,
    val date: String,
    val statut: String,
    val annee: String = "",
    val periode: String = "",
)
