/*
 * Lets an administrator give a student a timed permission to edit their profile, and revoke
 * permissions that are still active, through EduApiClient. The screen holds its own Compose state:
 * search query, selected student, chosen duration, a busy flag and a banner message. Granting and
 * revoking both go through grant(), which launches one request at a time and then increments
 * reload. That restarts the LaunchedEffect, which fetches the grant list again. The upper section
 * shows either the search results or the selected student's card, depending on whether a student
 * is selected.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.LockOpen
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.ProfileGrantDto
import com.dortarel.edumanage.data.network.userFacingMessage
import com.dortarel.edumanage.data.repository.DataRepository
import com.dortarel.edumanage.data.repository.Student
import com.dortarel.edumanage.ui.components.EduAutoBanner
import com.dortarel.edumanage.ui.components.EduCard
import com.dortarel.edumanage.ui.components.EduChip
import com.dortarel.edumanage.ui.components.EduListRow
import com.dortarel.edumanage.ui.components.EduPrimaryButton
import com.dortarel.edumanage.ui.components.EduScreenScaffold
import com.dortarel.edumanage.ui.components.EduSearchField
import com.dortarel.edumanage.ui.components.EduSectionTitle
import com.dortarel.edumanage.ui.components.EduSkeletonList
import com.dortarel.edumanage.ui.theme.EduColors

import kotlinx.coroutines.launch

import org.koin.compose.getKoin

/** Autorisations de modification de profil accordées aux élèves. */
@Composable
fun ProfileGrantsScreen(onBack: () -> Unit) {
    val koin = getKoin()
    // remember keeps the same resolved instances across recompositions instead of looking them up
    // in Koin every time.
    val client = remember { koin.get<EduApiClient>() }
    val repo = remember { koin.get<DataRepository>() }
    val scope = rememberCoroutineScope()

    var grants by remember { mutableStateOf<List<ProfileGrantDto>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    // The counter is read only as the LaunchedEffect key, so incrementing it is what triggers a
    // new fetch.
    var reload by remember { mutableStateOf(0) }

    var query by remember { mutableStateOf("") }
    var selected by remember { mutableStateOf<Student?>(null) }
    // 48 is one of the chip values listed below, so one chip shows as selected from the start.
    var hours by remember { mutableStateOf(48) }
    var busy by remember { mutableStateOf(false) }
    var banner by remember { mutableStateOf<String?>(null) }

    // Accorde (ou révoque) une autorisation, puis recharge la liste.
    fun grant(mat: String, h: Int, revoke: Boolean) {
        // The grant button and every revoke chip share this flag, so a tap while a request is
        // running does nothing.
        if (busy) return
        busy = true
        scope.launch {
            // Success and failure both set the banner, and the lines below run in either case.
            client.profileGrant(mat, h, revoke).onSuccess { res ->
                banner = res.message.ifBlank { "Fait." }
            }.onFailure { banner = it.userFacingMessage() }
            // Each of these lines runs whether the request succeeded or failed, so the screen
            // never stays stuck in the busy state.
            busy = false
            reload += 1
            // After any grant attempt the screen goes back to the search view; a revocation keeps
            // whatever student is currently selected.
            if (!revoke) selected = null
        }
    }

    LaunchedEffect(reload) {
        loading = true
        // A failed fetch gives an empty list, so the user sees the "no active permission" text
        // rather than an error. loading starts as true, so the skeleton appears before the first
        // result arrives.
        grants = client.profileGrants().getOrNull()?.grants ?: emptyList()
        loading = false
    }

    EduScreenScaffold("Autorisations de profil", onBack = onBack, eyebrow = "Administration") {
        EduAutoBanner(banner, onDismiss = { banner = null })
        EduSectionTitle("Accorder une autorisation")
        if (selected == null) {
            EduSearchField(query, { query = it }, placeholder = "Rechercher un élève…")
            // The search runs again only when query changes, and at most 15 rows are shown.
            val hits = remember(query) { repo.searchStudents(query).take(15) }
            hits.forEach { s ->
                EduListRow(
                    title = s.fullName,
                    subtitle = "${s.matricule} · ${s.salle}",
                    initials = "${s.nom.take(1)}${s.postnom.take(1)}",
                    onClick = { selected = s },
                )
            }
        } else {
            // This branch runs only when selected is non-null, and the local copy keeps one
            // student fixed for the whole card.
            val s = selected!!
            EduCard(padding = PaddingValues(12.dp)) {
                EduListRow(
                    title = s.fullName,
                    subtitle = "${s.matricule} · ${s.salle}",
                    initials = "${s.nom.take(1)}${s.postnom.take(1)}",
                    trailing = { Icon(Icons.Outlined.Close, contentDescription = null, tint = EduColors.textMuted) },
                    onClick = { selected = null },
                )
                EduSectionTitle("Durée")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    listOf(24, 48, 72, 168).forEach { h ->
                        val lab = if (h < 168) "${h}h" else "7 j"
                        EduChip(lab, hours == h, { hours = h })
                    }
                }
                EduPrimaryButton(
                    text = if (busy) "…" else "Autoriser la modification",
                    icon = Icons.Outlined.LockOpen,
                    loading = busy,
                    enabled = !busy,
                    onClick = { grant(s.matricule, hours, false) },
                )
            }
        }

        // While loading, grants still holds the previous list, so the count shows the old size
        // until the new fetch finishes.
        EduSectionTitle("Autorisations actives", count = grants.size.toString())
        if (loading) {
            EduSkeletonList(3)
        } else if (grants.isEmpty()) {
            Text("Aucune autorisation active.", color = EduColors.textMuted, fontSize = 13.sp)
        } else {
            grants.forEach { g ->
                EduCard(padding = PaddingValues(12.dp)) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(
                                g.nomEleve.ifBlank { g.matricule },
                                color = EduColors.textPrimary,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                            Text(
                                listOf(g.classe, "expire ${g.expiresAt.take(16)}")
                                    .filter { it.isNotBlank() }.joinToString(" · "),
                                color = EduColors.textMuted, fontSize = 11.sp,
                            )
                        }
                        // Revoking sends 0 hours with revoke set to true. While any request is
                        // running, every chip shows "…" and grant() ignores taps.
                        EduChip(
                            if (busy) "…" else "Révoquer", selected = false,
                            onClick = { grant(g.matricule, 0, true) },
                            accent = EduColors.red,
                        )
                    }
                }
            }
        }
    }
}
