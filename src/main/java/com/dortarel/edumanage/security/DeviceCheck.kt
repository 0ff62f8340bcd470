package com.dortarel.edumanage.security

/**
 * Résultat d'un contrôle de sécurité du téléphone : intitulé, état (`ok`) et conseil à
 * afficher si le contrôle échoue.
 */
data class DeviceCheck(
    val title: String,
    val ok: Boolean,
    val advice: String,
)
