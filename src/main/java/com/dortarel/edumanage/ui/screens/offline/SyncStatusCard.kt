package com.dortarel.edumanage.ui.screens.offline

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CloudSync
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.dortarel.edumanage.ui.native_.NativeCard
import com.dortarel.edumanage.ui.native_.NativeListRow
import com.dortarel.edumanage.ui.native_.NativePalette

/** Carte de l'accueil qui signale un travail hors ligne ou en attente d'envoi et ouvre l'espace hors ligne. */
@Composable
fun SyncStatusCard(onOpen: () -> Unit) {
    NativeCard(padding = PaddingValues(horizontal = 14.dp, vertical = 4.dp)) {
        NativeListRow(
            "Espace hors ligne",
            "Données en attente de synchronisation ou serveur injoignable : continuer hors ligne.",
            icon = Icons.Rounded.CloudSync,
            color = NativePalette.Orange,
            onClick = onOpen,
        )
    }
}
