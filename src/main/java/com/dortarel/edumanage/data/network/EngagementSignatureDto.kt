/*
 * Carries one engagement's two signature flags, the parent name and the signing date, serialized
 * through kotlinx.serialization with snake_case keys.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding still succeeds when the JSON omits a key.
 */
@Serializable
data class EngagementSignatureDto(
    @SerialName("signature_eleve") val signatureEleve: Boolean = false,
    @SerialName("signature_parent") val signatureParent: Boolean = false,
    @SerialName("nom_parent") val nomParent: String = "",
    @SerialName("date_signature") val dateSignature: String = ""
)
