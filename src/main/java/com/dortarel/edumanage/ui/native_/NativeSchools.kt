package com.dortarel.edumanage.ui.native_

import androidx.compose.runtime.Composable

/** School picker page: the picker content, with the confirm button at the bottom. */
@Composable
internal fun NativeSchools(
    query: String,
    onQueryChange: (String) -> Unit,
    schools: List<NativeSchool>,
    selectedId: String?,
    onSelect: (NativeSchool) -> Unit,
    onSubmit: () -> Unit,
    isLoading: Boolean,
    error: String?,
    onBack: (() -> Unit)?,
    emptyMessage: String?,
    recentHeader: String?,
    onRetry: (() -> Unit)?,
    onSupport: (() -> Unit)?,
) {
    NativePage(
        onBack = onBack,
        bottomBar = {
            NativeFooterAction(
                "Continuer", onSubmit, isLoading,
                if (selectedId == null) "Choisissez un établissement pour continuer." else null,
            )
        },
    ) {
        NativeSchoolsColumnContent(
            query, onQueryChange, error, onRetry, recentHeader, isLoading, schools, emptyMessage, onSupport, selectedId, onSelect,
        )
    }
}
