/*
 * Library card of a portal home: the member's loans and overdue count, with the catalogue and the
 * 3D tour.
 */
package com.dortarel.edumanage.ui.screens.portals

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.data.network.PortalLibrary
import com.dortarel.edumanage.ui.native_.NativeCard
import com.dortarel.edumanage.ui.native_.NativePalette

/**
 * Draws the library tile of a portal home from a PortalLibrary. The two buttons only call the
 * caller's callbacks, so the caller decides where the catalogue and the 3D tour open.
 */
@Composable
fun LibraryHomeCard(info: PortalLibrary, onOpenCatalog: () -> Unit, onOpenVr: () -> Unit) {
    NativeCard(stripe = NativePalette.purple) {
        Text("Bibliothèque", color = NativePalette.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        // A non-blank server message replaces the count line. Otherwise, for 2 loans and 1
        // overdue, the line reads "2 prêt(s) · 1 en retard".
        Text(info.message.ifBlank { "${info.loans.size} prêt(s) · ${info.overdue} en retard" }, color = NativePalette.muted, fontSize = 12.sp)
        Row {
            TextButton(onClick = onOpenCatalog) { Text("Catalogue") }
            TextButton(onClick = onOpenVr) { Text("Visite 3D") }
        }
    }
}
