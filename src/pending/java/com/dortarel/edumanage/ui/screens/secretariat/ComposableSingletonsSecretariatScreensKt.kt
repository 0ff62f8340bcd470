/*
 * Keeps two composable lambdas as fields of one object, so the same lambda instances are reused on
 * every recomposition: a refresh icon tinted with the primary colour, and an empty-state row for a
 * list with no sections.
 */
package com.dortarel.edumanage.ui.screens.secretariat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.dortarel.edumanage.ui.components.EduEmptyState
import com.dortarel.edumanage.ui.theme.EduColors

/**
 * emptySectionsItem has a LazyItemScope receiver, so it can serve directly as the content of an
 * item in a lazy list.
 */
internal object ComposableSingletonsSecretariatScreensKt {
    /** Icône du bouton « Actualiser ». */
    val refreshIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Refresh, contentDescription = "Actualiser", tint = EduColors.Primary)
    }

    /** État vide de la liste des sections. */
    val emptySectionsItem: @Composable LazyItemScope.() -> Unit = {
        EduEmptyState(
            "Aucune section",
            "Aucune section n'est encore assignée à ce compte.",
            Icons.Filled.School
        )
    }
}
