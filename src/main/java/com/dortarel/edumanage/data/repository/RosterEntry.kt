package com.dortarel.edumanage.data.repository

/** Élève (identifiant d'inscription + identité). */
data class RosterEntry(val idinscription: Int, val matricule: String, val fullName: String)
