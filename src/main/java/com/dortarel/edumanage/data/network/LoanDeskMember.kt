package com.dortarel.edumanage.data.network

data class LoanDeskMember(
    val idEmpr: Int,
    val cb: String,
    val nom: String,
    val prenom: String,
    val categ: String,
    // true si l'emprunteur est un enseignant
    val estEnseignant: Boolean,
    val detail: String,
    // durée de prêt par défaut
    val dureeDefaut: Int,
    val nbPrets: Int,
    val nbRetards: Int,
    val amendeSolde: Double,
    val amendeBloque: Boolean,
    val actif: Boolean,
    val peutPreter: Boolean
) {
    /**
     * Trim drops the joining space when a part is empty: nom "Ba" with an empty prenom gives "Ba";
     * both empty gives "".
     */
    val fullName get() = "${nom} ${prenom}".trim()
}
