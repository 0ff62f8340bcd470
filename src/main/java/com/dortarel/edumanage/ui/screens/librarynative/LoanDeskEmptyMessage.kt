package com.dortarel.edumanage.ui.screens.librarynative

/** Message of the empty loan list, for the search text and the selected tab. */
internal fun emptyListMessage(listQuery: String, tab: Int): String =
    when {
        // Order matters: a non-blank search wins over the tab, so searching on tab 1 shows
        // the search message.
        listQuery.isNotBlank() ->
            "Aucun prêt ne correspond à la recherche."
        // Tab 1 gets the overdue wording; any other tab falls back to current loans.
        tab == 1 -> "Aucun prêt en retard."
        else -> "Aucun prêt en cours."
    }
