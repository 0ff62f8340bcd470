/*
 * Closed set of library screen views, where only Web carries data: a path plus its label.
 */
package com.dortarel.edumanage.ui.screens

internal sealed interface LibView {
    data object Hub : LibView
    data object Catalogue : LibView
    data object Members : LibView
    data object Loans : LibView
    data object Dashboard : LibView
    // View identified by a web path and its display label.
    data class Web(val path: String, val label: String) : LibView
}
