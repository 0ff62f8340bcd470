/*
 * Renders a secondary button that sets the configuring state, which the caller owns, to true;
 * whatever reads that flag decides what follows.
 */
package com.dortarel.edumanage.ui.screens.complexe

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dortarel.edumanage.ui.components.EduSecondaryButton

@Composable
internal fun LazyItemScope.StructureDetailConfigureItem(configuring: MutableState<Boolean>) {
        // A click only ever sets the flag to true, and this item never sets it back to false.
        EduSecondaryButton(
            text = "Modifier l'école",
            onClick = { configuring.value = true },
            icon = Icons.Outlined.Settings
        )
}
