/*
 * Holds one country's dialling rules and derives display text from them: a flag built from the ISO
 * letters and a French-language format hint.
 */
package com.dortarel.edumanage.data.phone

/** Per-country phone rules: the dial prefix and the possible local-number lengths. */
data class PhoneCountry(
    val iso: String,
    val name: String,
    val dial: String,
    val lengths: List<Int>,
    val mobilePrefixes: List<String>,
    val example: String,
) {
    /** Country flag emoji derived from the ISO code (regional indicator symbols as surrogate pairs). */
    val flag: String
        get() = iso.uppercase().map { charArrayOf('\ud83c', it + 56741).concatToString() }.joinToString("")

    /** Human-readable hint describing the expected number format. */
    val hint: String
        get() {
            // Lengths [9, 10] give "9 ou 10 chiffres"; a single length gives no "ou".
            val lens = "${lengths.joinToString(" ou ")} chiffres"
            // With no mobile prefixes the whole "commence par" clause is omitted.
            val prefs = if (mobilePrefixes.isNotEmpty())
                ", commence par ${mobilePrefixes.joinToString(", ")}" else ""
            return "$lens$prefs · ex. ${PhoneNumbers.group(example)}"
        }
}
