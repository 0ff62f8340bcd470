package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Profil de l'élève exporté par le portail.
 */
@Serializable
data class PortalStudentProfile(
    @SerialName("nom_complet") val nomComplet: String = "",
    val matricule: String = "",
    val classe: String = "",
    val annee: String = "",
    val sexe: String = "",
    @SerialName("date_naissance") val dateNaissance: String = "",
    @SerialName("lieu_naissance") val lieuNaissance: String = "",
    val telephone: String = "",
    val adresse: String = "",
    @SerialName("nom_pere") val nomPere: String = "",
    @SerialName("nom_mere") val nomMere: String = "",
    @SerialName("datenaiss_iso") val dateNaissanceIso: String = "",
    @SerialName("photo_url") val photoUrl: String = "",
    @SerialName("has_photo") val hasPhoto: Boolean = false,
    // Champs id-card, optionnels.
    @SerialName("numero_id") val numeroId: String = "",
    @SerialName("numero_permanent") val numeroPermanent: String = "",
    @SerialName("numero_id_supported") val numeroIdSupported: Boolean = false,
    val extra: List<PortalProfileField> = emptyList(),
    // Groupes sanguins (champ optionnel, défaut []).
    @SerialName("blood_groups") val bloodGroups: List<String> = emptyList(),
    // Fiche verrouillée (puce « Verrouillée » du formulaire).
    @SerialName("is_locked") val isLocked: Boolean = false,
)
