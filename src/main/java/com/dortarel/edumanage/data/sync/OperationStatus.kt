/*
 * Turns the server's status string and server_id into a confirmation flag and a French label for
 * the user.
 */
package com.dortarel.edumanage.data.sync

/**
 * Statut d’une opération, tel que rapporté par le serveur.
 *
 * Contrat de confirmation :
 * « confirmed » ⇔ status = confirmed ET server_id renseigné.
 */
data class OperationStatus(
    val status: String?,
    val serverId: String?,
) {
    /** Vrai seulement si le serveur a confirmé et fourni un server_id. */
    val confirmed: Boolean get() = status == "confirmed" && !serverId.isNullOrBlank()

    /** Libellé pour l’utilisateur final. */
    val label: String get() = when {
        // Confirmation is tested first, so a status of confirmed with a blank server_id falls
        // through to the on-device label.
        confirmed -> "Confirmé par l’école"
        status == "blocked" -> "Refusé · vérification nécessaire"
        status == "error" -> "Transmission non confirmée"
        else -> "Enregistré sur cet appareil"
    }
}
