/*
 * Holds one profile record that kotlinx.serialization reads from and writes to JSON, including its
 * list of parents.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a key missing from the input decodes as an empty string, false
 * or an empty list, while three properties map to snake_case keys.
 */
@Serializable
data class TsProfile(
    val matricule:        String = "",
    val name:             String = "",
    val sexe:             String = "",
    val classe:           String = "",
    val annee:            String = "",
    val titulaire:        Boolean = false,
    @SerialName("date_naissance")    val dateNaissance: String = "",
    @SerialName("lieu_naissance")    val lieuNaissance: String = "",
    @SerialName("numero_permanent")  val numeroPermanent: String = "",
    val photo:            String = "",
    val parents:          List<TsParent> = emptyList(),
)
