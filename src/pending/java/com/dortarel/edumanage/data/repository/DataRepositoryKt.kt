/*
 * Holds lookup tables and helpers shared by the repository: presence labels, the overlay entities
 * with their id fields, natural keys built from record fields for notes and presence, and number
 * and weekday normalizers.
 */
@file:JvmName("DataRepositoryKt")

package com.dortarel.edumanage.data.repository

import kotlinx.serialization.json.JsonObject

private const val LOCAL_OP = "_op"
private const val LOCAL_STATUS = "_local"

/**
 * Maps presence codes to lowercase French display words.
 */
internal val PRESENCE_LABELS: Map<String, String> = mapOf(
    "PRESENT" to "présent",
    "ABSENT_NJ" to "absent",
    "RETARD_NJ" to "en retard",
    "MALADE" to "malade",
    "EXCLUSION" to "exclu"
)

internal val OVERLAY_ENTITIES: Set<String> = setOf("paiements", "presence", "notes", "discipline")

/**
 * Gives the id field name for each entity in OVERLAY_ENTITIES.
 */
internal val DEFAULT_ID: Map<String, String> = mapOf(
    "paiements" to "id",
    "presence" to "idPresence",
    "notes" to "idEvaluation",
    "discipline" to "id"
)

// Clé naturelle par entité : champs joints par "|", vide si l'un d'eux est vide
internal val NATURAL_KEY: Map<String, DataRepository.(JsonObject) -> String> = mapOf(
    "notes" to { o: JsonObject ->
        listOf(text(o, "idinscription"), text(o, "IdAttrib"), text(o, "CodPeriode"))
            .takeIf { parts -> parts.all { it.isNotBlank() } }
            ?.joinToString("|") ?: ""
    },
    "presence" to { o: JsonObject ->
        listOf(
            text(o, "matricule").trim().uppercase(),
            text(o, "dateJour", "date_jour", "date_presence").take(10)
        )
            .takeIf { parts -> parts.all { it.isNotBlank() } }
            ?.joinToString("|") ?: ""
    }
)

// Entier sans décimales, sinon tronqué à deux décimales
fun fmtNumber(v: Double): String {
    // Whole values print without a decimal point, e.g. 3.0 gives "3".
    if (v % 1.0 == 0.0) {
        return v.toLong().toString()
    }
    // Truncates toward zero rather than rounding: 2.567 becomes 256.7, then 256, then "2.56".
    return ((v * 100).toLong() / 100.0).toString()
}

// Accepte un numéro 1..6, un index 0..5 ou le début du nom du jour
fun normalizeJour(raw: String): Pair<String, Int> {
    val s = raw.trim().lowercase()
    val jours = listOf("Lundi", "Mardi", "Mercredi", "Jeudi", "Vendredi", "Samedi")
    val n = s.toIntOrNull()
    // Numbers 1..6 are tried first, e.g. "3" gives (Mercredi, 3), so the index branch below only
    // ever handles 0.
    if (n != null && n in 1..6) {
        return jours[n - 1] to n
    }
    if (n != null && n in 0..5) {
        return jours[n] to n + 1
    }
    // Otherwise matches on the first three letters, e.g. "mer" gives (Mercredi, 3); unmatched text
    // such as "7" is returned unchanged with 1.
    val idx = jours.indexOfFirst { it.lowercase().startsWith(s.take(3)) }
    if (idx >= 0) {
        return jours[idx] to idx + 1
    }
    return (if (raw.isBlank()) "Lundi" else raw) to 1
}
