package com.dortarel.edumanage.ui.screens.librarynative

/** Label of the native loan desk page. */
const val LOAN_DESK_LABEL = "Prêts & Retours"

/**
 * Maps a server page path to the label LibraryRegistryScreen dispatches on.
 */
val LIBRARY_PAGES: Map<String, String> = mapOf(
    "bibliotheque/prets.php" to LOAN_DESK_LABEL,
)
