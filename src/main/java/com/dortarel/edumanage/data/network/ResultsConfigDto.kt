package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Configuration de l'accès aux différentes sections de résultats.
 * Les clés sérialisées sont en snake_case (voir @SerialName).
 * Actif si valeur 1, inactif si valeur 0 ; vaut 1 si la clé est absente.
 */
@Serializable
data class ResultsConfigDto(
    @SerialName("resultats_actives")    val resultatsActives: Int = 1,
    @SerialName("evaluations_actives")  val evaluationsActives: Int = 1,
    @SerialName("bulletins_actives")    val bulletinsActives: Int = 1,
    @SerialName("proclamation_actives") val proclamationActives: Int = 1,
    @SerialName("message_desactivation") val messageDesactivation: String = "",
    @SerialName("periodes_visibles")    val periodesVisibles: List<String> = emptyList(),
)
