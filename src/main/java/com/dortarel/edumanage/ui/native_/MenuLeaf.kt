package com.dortarel.edumanage.ui.native_

import com.dortarel.edumanage.data.network.MenuNode

/**
 * Search entry for a menu node; haystack is computed once at construction.
 */
internal data class MenuLeaf(
    val node: MenuNode,
    val path: List<String>,
    val sectionIndex: Int,
) {
    // Matching is done against this normalized text of the path and label.
    val haystack: String =
        normalizeSearch((path + node.label).joinToString(" "))
}
