package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull

/**
 * One shape serves stats, cards and simple actions; every field has a default, so any missing key
 * decodes. number reads a JSON number directly, else parses text with spaces removed and comma as
 * decimal, so "1 234,5" gives 1234.5; anything else gives 0.0. asAction prefers an explicit action
 * over the item's own label, url and key.
 */
@Serializable
data class DashItem(
    val label: String = "",
    val valeur: JsonElement? = null,     // peut être String, Number, Boolean
    val icone: String = "",
    val couleur: String = "",
    val detail: String = "",
    // Spécifiques à certains cards
    val action: DashAction? = null,
    val titre: String = "",
    @SerialName("sous_titre") val sousTitre: String = "",
    @SerialName("logo_url") val logoUrl: String = "",
    val initiales: String = "",
    val badge: DashBadge? = null,
    val stats: List<DashItem> = emptyList(),
    val actions: List<DashAction> = emptyList(),
    val selected: Boolean = false,
    val numero: String = "",
    val description: String = "",
    val message: String = "",
    val niveau: String = "",
    // Actions simples (label + icone + url|key)
    val url: String? = null,
    val key: String? = null,
    val context: DashContextTarget? = null,
) {
    /** Valeur comme texte ("" si absente ou non primitive). */
    val text: String get() = (valeur as? JsonPrimitive)?.contentOrNull ?: ""

    /** Valeur comme nombre (0 si non numérique). */
    val number: Double get() = (valeur as? JsonPrimitive)?.doubleOrNull
        ?: text.replace(" ", "").replace(',', '.').toDoubleOrNull() ?: 0.0

    /** Conversion en DashAction pour le rendu standard. */
    val asAction: DashAction get() = action ?: DashAction(
        label = label,
        icone = icone,
        url = url,
        key = key,
        context = context,
        couleur = couleur,
    )
}
