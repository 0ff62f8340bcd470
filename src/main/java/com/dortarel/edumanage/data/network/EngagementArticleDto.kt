/*
 * Models one engagement article as kotlinx.serialization decodes it, mapping snake_case JSON keys
 * to Kotlin properties; because every property has a default, a missing key yields 0, an empty
 * string, null or the colour "#1d4ed8".
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only categorieId and the three legal or descriptive texts can be null, so callers must handle
 * null there but an empty string elsewhere.
 */
@Serializable
data class EngagementArticleDto(
    val id: Int = 0,
    val titre: String = "",
    val contenu: String = "",
    @SerialName("numero_article") val numeroArticle: String = "",
    @SerialName("niveau_importance") val niveauImportance: String = "",
    @SerialName("categorie_id") val categorieId: Int? = null,
    @SerialName("categorie_titre") val categorieTitre: String = "",
    @SerialName("categorie_code") val categorieCode: String = "",
    @SerialName("categorie_couleur") val categorieCouleur: String = "#1d4ed8",
    val description: String? = null,
    @SerialName("disposition_legale") val dispositionLegale: String? = null,
    @SerialName("sanction_applicable") val sanctionApplicable: String? = null,
)
