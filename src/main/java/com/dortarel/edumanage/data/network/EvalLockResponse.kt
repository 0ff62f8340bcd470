package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so payloads missing keys still decode; open and globalOpen default
 * true.
 */
@Serializable
data class EvalLockResponse(
    val periode: String = "",
    val periodeNom: String = "",
    val open: Boolean = true,
    val isAdmin: Boolean = false,
    val globalOpen: Boolean = true,
    val periodes: List<EvalLockPeriode> = emptyList(),
    val audit: List<EvalLockAudit> = emptyList(),
    /** Saisie verrouillée d'office par le serveur (justificatif d'absence déposé). */
    val autoLocked: Boolean = false,
) {
    /** Saisie fermée pour tous : l'inverse de [globalOpen]. */
    val locked: Boolean get() = !globalOpen
}
