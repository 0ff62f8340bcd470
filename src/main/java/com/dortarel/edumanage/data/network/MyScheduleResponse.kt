/*
 * Describes a schedule reply decoded with kotlinx.serialization; because every property has a
 * default, keys missing from the JSON decode as false, empty values, or eight for nb_creneaux.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key nb_creneaux maps onto nbCreneaux through SerialName, so renaming the property
 * leaves the wire name unchanged.
 */
@Serializable
data class MyScheduleResponse(
    val success: Boolean = false,
    val annee: String = "",
    val classe: String = "",
    val scope: String = "",
    val source: String = "",
    val published: Boolean = false,
    val jours: List<String> = emptyList(),
    @SerialName("nb_creneaux") val nbCreneaux: Int = 8,
    val slots: List<MyScheduleSlot> = emptyList()
)
