package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a payload missing any of them still decodes. Lookups return the
 * first matching entry when duplicates exist.
 */
@Serializable
data class SecEnfant(
    val matricule: String = "",
    val nom: String = "",
    val sexe: String = "",
    val appreciations: List<SecAppreciation> = emptyList(),
    val synthese: List<SecSynthese> = emptyList(),
    val infos: SecInfosBulletin = SecInfosBulletin()
) {
    /**
     * Code pour le domaine (m) et la valeur t
     * donnés — "" si absent.
     */
    fun code(domaine: Int, t: Int): String =
        appreciations.firstOrNull { it.m == domaine && it.t == t }?.code ?: ""

    /** Synthèse du domaine — "NA" si absent. */
    fun syntheseDe(domaine: Int): String =
        synthese.firstOrNull { it.m == domaine }?.code ?: "NA"
}
