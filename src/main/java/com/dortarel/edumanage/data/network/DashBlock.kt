/*
 * Decodes one dashboard block from JSON, with every field defaulted so missing keys give empty
 * values. The computed properties turn the loosely typed colonnes and lignes into a column count,
 * header labels and string table cells.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

@Serializable
data class DashBlock(
    val type: String = "",
    val titre: String = "",
    val niveau: String = "",
    val texte: String = "",
    val forme: String = "",
    val unite: String = "",
    val action: DashAction? = null,
    val items: List<DashItem> = emptyList(),
    val series: List<DashSerie> = emptyList(),
    // Either a column count (primitive) or a list of header labels (array).
    val colonnes: JsonElement? = null,
    val lignes: List<List<JsonElement>> = emptyList(),
    @SerialName("action_id") val actionId: String = "",
    val champs: List<DashChamp> = emptyList(),
    val bouton: String = "",
    val confirmation: String = "",
) {
    /**
     * Null when colonnes is absent, an array or a non-integer; both 3 and "3" give 3.
     */
    val columnCount: Int?
        get() = (colonnes as? JsonPrimitive)?.intOrNull

    /**
     * Empty when colonnes is a count; a JSON null, object or nested array label becomes "".
     */
    val headers: List<String>
        get() = (colonnes as? JsonArray)?.map { (it as? JsonPrimitive)?.contentOrNull ?: "" } ?: emptyList()

    /**
     * Cells follow the header rule, so [1, null, "a"] becomes ["1", "", "a"]; row lengths stay as
     * sent, unchecked against the column count.
     */
    val rows: List<List<String>>
        get() = lignes.map { row ->
            row.map { (it as? JsonPrimitive)?.contentOrNull ?: "" }
        }
}
