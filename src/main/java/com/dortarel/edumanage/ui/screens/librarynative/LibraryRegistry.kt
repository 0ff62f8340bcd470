package com.dortarel.edumanage.ui.screens.librarynative

import androidx.compose.runtime.Composable

/** Shows the native page for [label]; returns false when the label has no native page. */
@Composable
fun LibraryRegistryScreen(
    label: String,
    onBack: () -> Unit,
    @Suppress("UNUSED_PARAMETER") onOpenModule: (String) -> Unit,
): Boolean {
    // Dispatch is on the display label, so keys here must match LIBRARY_PAGES values exactly.
    when (label) {
        LOAN_DESK_LABEL -> LoanDeskScreen(onBack)
        else -> return false
    }
    return true
}
