/*
 * Holds optional dashboard filters and builds a string key from them.
 */
package com.dortarel.edumanage.data.network

data class DashRequest(
    val context: String? = null,
    val structureId: Int? = null,
    val sectionId: Int? = null,
    val annee: String? = null
) {
    /**
     * Nulls become empty segments, so context "a" alone gives "a|||".
     */
    val cacheKey: String get() =
        listOf(context, structureId, sectionId, annee).joinToString("|") { it?.toString() ?: "" }
}
