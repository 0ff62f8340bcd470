package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

// ── Maternelle ──
/** Classe maternelle : grille qualitative par domaines. */
@Serializable
data class SecMaternelleResponse(
    val salle          : String             = "",
    val annee          : String             = "",
    val officiel       : Boolean            = false,
    val canSave        : Boolean            = false,
    val periodes       : List<SecPeriode>   = emptyList(),
    val trimestre      : Int                = 1,
    val niveau         : String             = "",
    val titulaire      : String             = "",
    val domaines       : List<SecDomaine>   = emptyList(),
    val eleves         : List<SecEnfant>    = emptyList(),
    val resultats      : List<SecResultatOfficiel> = emptyList(),
    val qualitatif     : Boolean            = true,
    val manquantes     : Int                = 0
)
