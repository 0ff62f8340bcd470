package com.dortarel.edumanage.data.network

/** Configuration du poste de prêt (droit d'écriture, durées, annulation). */
data class LoanDeskConfig(
    val canWrite: Boolean,
    val dureeEleve: Int,
    val dureeEnseignant: Int,
    val dureeModifiable: Boolean,
    val annulation: Boolean,
)
