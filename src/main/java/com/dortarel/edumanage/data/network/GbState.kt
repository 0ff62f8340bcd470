/*
 * Holds one gradebook snapshot decoded from JSON. Scores, official grades and kind labels stay as
 * raw JSON and are turned into typed maps by getters that rebuild them on every read.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** État complet du carnet. */
@Serializable
data class GbState(
    val period: GbPeriod = GbPeriod(),
    val book: GbBook = GbBook(),
    val items: List<GbItem> = emptyList(),
    private val scores: JsonElement? = null,   // {itemId: {studentId: GbScore}} (studentId = clé string)
    val students: List<GbStudent> = emptyList(),
    val computed: GbComputed = GbComputed(),
    private val official: JsonElement? = null, // {studentId: note officielle} (clé string)
    val assistant: List<GbTip> = emptyList(),
    val history: List<GbTransferLog> = emptyList(),
    private val kinds: JsonElement? = null,    // {code: libellé}
    val offline: Boolean = false,
    @SerialName("read_only") val readOnly: Boolean = false,
) {
    /** scores.{itemId}.{studentId} → GbScore */
    val scoreMap: Map<Int, Map<String, GbScore>>
        get() {
            // A missing or non-object scores value gives an empty map instead of failing.
            val obj = scores as? JsonObject ?: return emptyMap()
            return obj.entries.mapNotNull { (k, v) ->
                val iid = k.toIntOrNull() ?: return@mapNotNull null
                // A non-object item value gives an empty inner map, and gbJson decodes each
                // student's score.
                val inner = (v as? JsonObject)
                    ?.mapValues { (_, sv) -> gbJson.decodeFromJsonElement(GbScore.serializer(), sv) }
                    ?: emptyMap()
                iid to inner
            }.toMap()
        }

    val officialMap: Map<String, Double>
        get() {
            val obj = official as? JsonObject ?: return emptyMap()
            return obj.entries.mapNotNull { (k, v) ->
                val n = (v as? JsonPrimitive)?.content?.toDoubleOrNull() ?: return@mapNotNull null
                k to n
            }.toMap()
        }

    val kindLabels: Map<String, String>
        get() {
            // The built-in labels apply only when kinds is absent or not an object.
            val obj = kinds as? JsonObject ?: return mapOf(
                "interro" to "Interrogation", "devoir" to "Devoir à domicile",
                "tp" to "Travail pratique", "pratique" to "Évaluation pratique",
                "oral" to "Oral / participation", "projet" to "Projet / exposé",
                "controle" to "Contrôle")
            // Server labels replace the defaults entirely, and non-primitive labels become empty
            // strings.
            return obj.mapValues { (_, v) -> (v as? JsonPrimitive)?.content ?: "" }
        }
}
