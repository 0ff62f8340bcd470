/*
 * The parts of the portal profile that PortalProfileScreenContent draws inside its cards: the
 * completeness summary with the edit toggle, the contact and health rows, the parent's account
 * rows and the settings entries.
 */
package com.dortarel.edumanage.ui.screens.portals

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.data.network.PortalParentProfile
import com.dortarel.edumanage.data.network.PortalProfileResponse
import com.dortarel.edumanage.ui.native_.NativeButton
import com.dortarel.edumanage.ui.native_.NativePalette
import com.dortarel.edumanage.ui.native_.NativeSettingsItem

/** Fiche complétée : champs renseignés, barre animée et, si l'école le permet, le bouton d'édition. */
@Composable
internal fun ColumnScope.ProfileSummaryContent(done: Int, total: Int, fraction: Float, data: PortalProfileResponse, editing: MutableState<Boolean>) {
    val tone = if (done == total) NativePalette.green else NativePalette.blue
    Text("Ma fiche", color = NativePalette.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    Text("$done/$total informations renseignées", color = NativePalette.muted, fontSize = 13.sp)
    LinearProgressIndicator(progress = { fraction }, modifier = Modifier.fillMaxWidth(), color = tone, trackColor = NativePalette.soft(tone))
    if (data.canEdit) {
        NativeButton(if (editing.value) "Fermer le formulaire" else "Compléter ma fiche", { editing.value = !editing.value },
            secondary = editing.value, icon = Icons.Rounded.Edit)
    }
}

/** Lignes contacts et santé, chacune seulement si l'école a la clé. */
@Composable
internal fun ColumnScope.ContactsHealthContent(extra: Map<String, String>) {
    extra["groupe_sanguin"]?.let { PortalInfoRow("Groupe sanguin", it) }
    extra["email_eleve"]?.let { PortalInfoRow("E-mail de l'élève", it) }
    extra["telephone_eleve"]?.let { PortalInfoRow("Téléphone de l'élève", it) }
}

/** Compte du parent. */
@Composable
internal fun ColumnScope.ParentAccountSectionContent(parent: PortalParentProfile) {
    PortalInfoRow("E-mail", parent.email)
    PortalInfoRow("Téléphone", parent.telephone)
    PortalInfoRow("Code famille", parent.codeFamille)
    PortalInfoRow("Membre depuis", parent.depuis)
}

/** Réglages du compte : ouvrent leurs modules. */
@Composable
internal fun SettingsContent(onOpenModule: (String) -> Unit) {
    NativeSettingsItem("Notifications", Icons.Rounded.Notifications, { onOpenModule("Notifications") })
    NativeSettingsItem("Sécurité et préférences", Icons.Rounded.Settings, { onOpenModule("Mon profil") }, "Code PIN, thème, appareils")
}
