package com.dortarel.edumanage.ui.native_

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Accueil du parent : la liste de ses enfants (toucher un enfant ouvre son accueil), puis l'accès
 * rapide ; clochette des notifications en haut, onglets en bas.
 */
@Composable
fun NativeParentHome(
    children: List<NativePerson>,
    actions: List<NativeAction>,
    tabs: List<NativeTab>,
    loading: Boolean,
    error: String?,
    notifications: () -> Unit,
    unreadCount: Int,
) {
    NativePage(
        title = "Mes enfants",
        subtitle = "Espace parent",
        actions = {
            IconButton(onClick = notifications) {
                Box {
                    Icon(Icons.Rounded.Notifications, "Notifications", tint = NativePalette.text)
                    Box(Modifier.align(Alignment.TopEnd)) { NativeCountBadge(unreadCount) }
                }
            }
        },
        bottomBar = { NativeTabBar(tabs) },
    ) {
        if (error != null) NativeNotice(error, isError = true)
        if (loading) NativeLoading(2)
        else if (children.isEmpty()) NativeNotice("Aucun enfant n'est relié à ce compte.")
        children.forEach { child ->
            NativeCard(onClick = child.onClick, padding = PaddingValues(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    NativeAvatar(child.name)
                    Column(Modifier.weight(1f)) {
                        Text(child.name, color = NativePalette.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        if (child.detail.isNotBlank()) Text(child.detail, color = NativePalette.muted, fontSize = 12.sp)
                    }
                    Icon(Icons.Rounded.ChevronRight, null, tint = NativePalette.muted)
                }
            }
        }
        NativeTitle("Accès rapide")
        NativeGrid(actions) { action -> NativeActionTile(action) }
    }
}
