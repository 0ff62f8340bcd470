/*
 * Translates between web page URLs and in-app route slugs for one server-page module. routeFor
 * decodes the query with parseQuery and decodeUrl, moves a leading hub section into a section
 * parameter, and looks up the lower-cased path in pages. webUrl goes the other way through
 * webPaths, turning section back into a path prefix and vue into a fragment. Keys in pages carry
 * the module prefix followed by a colon.
 */
package com.dortarel.edumanage.ui.screens.finance

class ServerPageModule(
    val apiBase: String,
    val prefix: String,
    val defaultTitle: String,
    val pages: Map<String, String>,
    val webPaths: Map<String, String>,
) {
    /**
     * Returns null when the query has web=1 or any open key, when the path is not in pages, or
     * when the mapped key has another prefix. For example,
     * "/Primaire/discipline/interfaceIncidents.php?id=4" becomes the path
     * "discipline/interfaceincidents.php" with section=primaire.
     */
    fun routeFor(url: String): Pair<String, Map<String, String>>? {
        val fragment = url.substringAfter('#', "")
        val raw = url.substringBefore('#')
        val params = parseQuery(raw.substringAfter('?', "")).toMutableMap()

        if (params["web"] == "1" || params.containsKey("open")) {
            return null
        }

        var path = raw.substringBefore('?')
            .trim()
            .trimStart('/')
            .lowercase()

        // A leading hub section is stripped from the path and kept as a parameter.
        HUB_SECTIONS
            .firstOrNull { path.startsWith("$it/") }
            ?.let { section ->
                path = path.removePrefix("$section/")
                // putIfAbsent lets an explicit section query parameter win over the one taken from
                // the path.
                params.putIfAbsent("section", section)
            }

        val mapped = pages[path] ?: return null
        if (!mapped.startsWith("$prefix:")) return null

        // The fragment becomes vue only on the controle page, and an explicit vue query parameter
        // is kept over it.
        if (fragment.isNotBlank() && mapped == "$prefix:controle") {
            params.putIfAbsent("vue", fragment.takeIf { it != "financier" } ?: fragment)
        }

        return mapped.removePrefix("$prefix:") to params
    }

    /**
     * Only %, space and & are escaped in values, and keys are written unescaped. section becomes a
     * path prefix only when it is a hub section. For example, in DisciplineModule, slug
     * "incidents" with id=4 and section=primaire gives
     * "primaire/discipline/interfaceIncidents.php?id=4".
     */
    fun webUrl(slug: String, params: Map<String, String>): String? {
        val path = webPaths[slug] ?: return null
        val section = params["section"]?.takeIf { it in HUB_SECTIONS }
        val query = params
            .filterKeys { it != "section" && it != "vue" }
            .entries.joinToString("&") { (k, v) ->
                "$k=" + v.replace("%", "%25").replace(" ", "%20").replace("&", "%26")
            }
        val prefixPath = section?.let { "$it/" }.orEmpty()
        val suffixQuery = query.takeIf { it.isNotBlank() }?.let { "?$it" }.orEmpty()
        val fragment = params["vue"]?.let { "#$it" }.orEmpty()
        return "$prefixPath$path$suffixQuery$fragment"
    }
}

/** Splits a "k=v&k=v" query string; blank keys are ignored. */
internal fun parseQuery(query: String): Map<String, String> =
    query.split('&').mapNotNull { pair ->
        val key = pair.substringBefore('=').trim()
        // Keys are trimmed before the blank test. A pair without '=' gets an empty value, and for
        // a repeated key toMap keeps the last value.
        if (key.isBlank()) null else key.decodeUrl() to pair.substringAfter('=', "").decodeUrl()
    }.toMap()

/** Minimal %XX / "+" decoder (bytes re-decoded as UTF-8 for accents). */
private fun String.decodeUrl(): String {
    val out = ArrayList<Byte>()
    var i = 0
    while (i < length) {
        val c = this[i]
        when {
            c == '+' -> out.add(' '.code.toByte())
            // Needs two characters after '%'. When they are missing or not hex, '%' is kept
            // literally and the following characters are read normally.
            c == '%' && i + 2 <= lastIndex -> {
                val byte = substring(i + 1, i + 3).toIntOrNull(16)
                if (byte != null) {
                    out.add(byte.toByte())
                    i += 2
                } else out.add(c.code.toByte())
            }
            else -> c.toString().encodeToByteArray().forEach { out.add(it) }
        }
        i++
    }
    // Bytes are collected first and decoded as UTF-8 at the end, so a multi-byte character split
    // across several %XX escapes comes out whole.
    return out.toByteArray().decodeToString()
}
