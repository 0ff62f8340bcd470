/*
 * Holds one resource record decoded from or encoded to JSON with kotlinx.serialization, mapping
 * snake_case keys onto camelCase properties.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload missing any key still decodes and leaves 0 or an
 * empty string in that property.
 */
@Serializable
data class ResourceDto(
    val id: Int = 0,
    @SerialName("source_type") val sourceType: String = "",
    val titre: String = "",
    val description: String = "",
    val categorie: String = "",
    @SerialName("type_mime") val typeMime: String = "",
    @SerialName("taille_bytes") val tailleBytes: Long = 0,
    @SerialName("youtube_id") val youtubeId: String = "",
    val url: String = "",
    @SerialName("created_at") val createdAt: String = ""
)
