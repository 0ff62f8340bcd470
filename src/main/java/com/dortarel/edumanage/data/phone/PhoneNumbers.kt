/*
 * Turns free-form phone input into a country plus national digits, checks those digits against a
 * per-country table, and produces either E.164 text or a help message. The call chain is parse,
 * then isValid, then normalize, and message builds on normalize and parse. parse spots an
 * international prefix ("+" or "00") and matches the longest dialing code in countries; otherwise
 * it assumes the caller's default country. The only shared state is the read-only countries table
 * and the keepZero set, and the table's order matters for the default and for duplicate codes.
 */
package com.dortarel.edumanage.data.phone

/**
 * Téléphones internationaux : parsing (`+`, `00` ou numéro local),
 * validation par pays et normalisation E.164.
 */
object PhoneNumbers {
    /**
     * Rows are looked up by iso, dial, lengths, mobilePrefixes and hint. An empty mobilePrefixes
     * list accepts any leading digit. US and CA share dial "1", so international parsing always
     * resolves "+1…" to US, the earlier entry.
     */
    val countries = listOf(
        PhoneCountry("CD", "RD Congo", "243", listOf(9), listOf("8", "9"), "812345678"),
        PhoneCountry("CG", "Congo-Brazzaville", "242", listOf(9), listOf("0"), "061234567"),
        PhoneCountry("AO", "Angola", "244", listOf(9), listOf("9"), "923123456"),
        PhoneCountry("BI", "Burundi", "257", listOf(8), emptyList(), "79561234"),
        PhoneCountry("RW", "Rwanda", "250", listOf(9), listOf("7"), "788123456"),
        PhoneCountry("UG", "Ouganda", "256", listOf(9), listOf("7"), "712345678"),
        PhoneCountry("TZ", "Tanzanie", "255", listOf(9), listOf("6", "7"), "712345678"),
        PhoneCountry("KE", "Kenya", "254", listOf(9), listOf("1", "7"), "712345678"),
        PhoneCountry("ZM", "Zambie", "260", listOf(9), listOf("7", "9"), "955123456"),
        PhoneCountry("ZW", "Zimbabwe", "263", listOf(9), listOf("7"), "712345678"),
        PhoneCountry("CF", "Centrafrique", "236", listOf(8), emptyList(), "70012345"),
        PhoneCountry("CM", "Cameroun", "237", listOf(9), listOf("6"), "671234567"),
        PhoneCountry("GA", "Gabon", "241", listOf(8), emptyList(), "06031234"),
        PhoneCountry("TD", "Tchad", "235", listOf(8), emptyList(), "63012345"),
        PhoneCountry("SS", "Soudan du Sud", "211", listOf(9), emptyList(), "977123456"),
        PhoneCountry("ZA", "Afrique du Sud", "27", listOf(9), listOf("6", "7", "8"), "711234567"),
        PhoneCountry("NA", "Namibie", "264", listOf(9), listOf("8"), "811234567"),
        PhoneCountry("BW", "Botswana", "267", listOf(8), listOf("7"), "71123456"),
        PhoneCountry("MZ", "Mozambique", "258", listOf(9), listOf("8"), "821234567"),
        PhoneCountry("MW", "Malawi", "265", listOf(9), emptyList(), "991234567"),
        PhoneCountry("MG", "Madagascar", "261", listOf(9), listOf("3"), "321234567"),
        PhoneCountry("ET", "Éthiopie", "251", listOf(9), listOf("7", "9"), "911234567"),
        PhoneCountry("NG", "Nigeria", "234", listOf(10), listOf("7", "8", "9"), "8021234567"),
        PhoneCountry("GH", "Ghana", "233", listOf(9), listOf("2", "5"), "231234567"),
        PhoneCountry("CI", "Côte d'Ivoire", "225", listOf(10), listOf("0"), "0123456789"),
        PhoneCountry("SN", "Sénégal", "221", listOf(9), listOf("7"), "701234567"),
        PhoneCountry("ML", "Mali", "223", listOf(8), emptyList(), "65012345"),
        PhoneCountry("BF", "Burkina Faso", "226", listOf(8), emptyList(), "70123456"),
        PhoneCountry("NE", "Niger", "227", listOf(8), emptyList(), "93123456"),
        PhoneCountry("BJ", "Bénin", "229", listOf(8, 10), emptyList(), "0190011234"),
        PhoneCountry("TG", "Togo", "228", listOf(8), emptyList(), "90112345"),
        PhoneCountry("GN", "Guinée", "224", listOf(9), listOf("6"), "601123456"),
        PhoneCountry("MA", "Maroc", "212", listOf(9), listOf("6", "7"), "650123456"),
        PhoneCountry("DZ", "Algérie", "213", listOf(9), listOf("5", "6", "7"), "551234567"),
        PhoneCountry("TN", "Tunisie", "216", listOf(8), emptyList(), "20123456"),
        PhoneCountry("EG", "Égypte", "20", listOf(10), listOf("1"), "1001234567"),
        PhoneCountry("FR", "France", "33", listOf(9), listOf("6", "7"), "612345678"),
        PhoneCountry("BE", "Belgique", "32", listOf(9), listOf("4"), "470123456"),
        PhoneCountry("CH", "Suisse", "41", listOf(9), listOf("7"), "781234567"),
        PhoneCountry("LU", "Luxembourg", "352", listOf(9), listOf("6"), "628123456"),
        PhoneCountry("DE", "Allemagne", "49", listOf(10, 11), listOf("1"), "15123456789"),
        PhoneCountry("GB", "Royaume-Uni", "44", listOf(10), listOf("7"), "7400123456"),
        PhoneCountry("IT", "Italie", "39", listOf(9, 10), listOf("3"), "3123456789"),
        PhoneCountry("ES", "Espagne", "34", listOf(9), listOf("6", "7"), "612345678"),
        PhoneCountry("PT", "Portugal", "351", listOf(9), listOf("9"), "912345678"),
        PhoneCountry("NL", "Pays-Bas", "31", listOf(9), listOf("6"), "612345678"),
        PhoneCountry("US", "États-Unis", "1", listOf(10), emptyList(), "2015550123"),
        PhoneCountry("CA", "Canada", "1", listOf(10), emptyList(), "5062345678"),
        PhoneCountry("BR", "Brésil", "55", listOf(10, 11), emptyList(), "11961234567"),
        PhoneCountry("CN", "Chine", "86", listOf(11), listOf("1"), "13123456789"),
        PhoneCountry("IN", "Inde", "91", listOf(10), listOf("6", "7", "8", "9"), "8123456789"),
        PhoneCountry("TR", "Turquie", "90", listOf(10), listOf("5"), "5012345678"),
        PhoneCountry("AE", "Émirats arabes unis", "971", listOf(9), listOf("5"), "501234567"),
        PhoneCountry("SA", "Arabie saoudite", "966", listOf(9), listOf("5"), "512345678"),
        PhoneCountry("LB", "Liban", "961", listOf(7, 8), emptyList(), "71123456"),
        PhoneCountry("HT", "Haïti", "509", listOf(8), emptyList(), "34101234"),
    )

    /**
     * The first row, CD, is the fallback used by byIso and the default parameter of parse,
     * normalize and message.
     */
    val default: PhoneCountry get() = countries.first()

    /**
     * The match ignores case. An unknown or empty code returns the default instead of null, so
     * byIso("xx") gives CD.
     */
    fun byIso(iso: String): PhoneCountry = countries.find { it.iso.equals(iso, true) } ?: default

    /** Regroupe par paquets de 3 : "812345678" → "812 345 678". */
    fun group(n: String): String = n.chunked(3).joinToString(" ")

    // Pays dont le numéro national garde le 0 initial (Bénin, Gabon, Côte d'Ivoire…).
    private val keepZero = setOf("CI", "CG", "GA", "BJ", "IT")

    /** Saisie souple : "+…", "00…" ou numéro national nu → chiffres bruts. */
    fun parse(raw: String, defaultCountry: PhoneCountry = PhoneNumbers.default): ParsedPhone? {
        // Leading '(' and spaces are trimmed before the '+' test, so "( +243 …" is still seen as
        // international.
        val t = raw.trim().trimStart('(', ' ')
        if (t.isEmpty()) return null
        var international = t.startsWith("+")
        // Every non-digit is dropped, including spaces, dashes, dots and the '+', which was
        // already recorded above.
        var digits = t.filter { it.isDigit() }
        if (digits.isEmpty()) return null
        // "00" counts as an international prefix only when there is no '+': "00243812345678"
        // becomes "243812345678", international.
        if (!international && digits.startsWith("00")) {
            digits = digits.drop(2); international = true
        }

        // On the national path the result always carries defaultCountry and never a null country.
        if (!international) {
            // Indicatif placé sans le + : "243810000000", "33600000000".
            if (digits.startsWith(defaultCountry.dial) &&
                defaultCountry.lengths.contains(digits.length - defaultCountry.dial.length)
            ) {
                // With default CD, "243812345678" starts with "243" and leaves 9 digits, which is
                // an allowed length, so the national part is "812345678". The length check stops a
                // plain national number that happens to begin with the code digits from being cut.
                return ParsedPhone(defaultCountry, digits.drop(defaultCountry.dial.length))
            }
            // trimStart removes every leading zero: "0812345678" under CD gives "812345678". Under
            // CI the input "0123456789" is kept as is.
            val local = if (defaultCountry.iso in keepZero) digits else digits.trimStart('0')
            return ParsedPhone(defaultCountry, local)
        }

        // Indicatif le plus long, puis retrait du 0 national.
        val country = countries.filter { digits.startsWith(it.dial) }
            .maxByOrNull { it.dial.length } ?: return ParsedPhone(null, digits)
        // Among equal-length codes, maxByOrNull keeps the first row. When no code matches, the
        // result has a null country with all the digits, which isValid rejects.
        var rest = digits.drop(country.dial.length)
        // Only one trunk zero is dropped here: "+33 0612345678" gives FR with "612345678".
        if (rest.startsWith("0") && country.iso !in keepZero) rest = rest.drop(1)
        return ParsedPhone(country, rest)
    }

    /**
     * FR with "612345678" has length 9 and starts with "6", so it is valid. "512345678" fails on
     * the prefix, and "61234567" fails on the length.
     */
    fun isValid(c: PhoneCountry?, n: String): Boolean {
        if (c == null || n.length !in c.lengths) return false
        return if (c.mobilePrefixes.isEmpty()) true else c.mobilePrefixes.any { n.startsWith(it) }
    }

    /** E.164 si valide, sinon null. */
    fun normalize(raw: String, defaultCountry: PhoneCountry = PhoneNumbers.default): String? {
        // parse returns null for blank or digit-free input, so normalize returns null too.
        val p = parse(raw, defaultCountry) ?: return null
        if (!isValid(p.country, p.national)) return null
        // The !! cannot throw here, because isValid already returned false for a null country.
        val c = p.country!!
        // CD with "812345678" gives "+243812345678".
        return "+" + c.dial + p.national
    }

    /** Message d'aide, vide si le numéro est OK ou vide. */
    fun message(raw: String, defaultCountry: PhoneCountry = PhoneNumbers.default): String {
        // Both blank and valid input give "", so an empty field shows no help text.
        if (raw.isBlank() || normalize(raw, defaultCountry) != null) return ""
        // This is null when the international code is unknown or the input has no digits (for
        // example "abc"). Both cases fall through to the unknown-code message.
        val c = parse(raw, defaultCountry)?.country
        // The hint is the row's example national number, such as "812345678" for CD.
        return if (c != null) "Numéro ${c.name} invalide : ${c.hint}."
        else "Indicatif de pays inconnu. Exemple : +243 812 345 678."
    }
}
