/*
 * Renders the subscription page body from state holders that the caller owns and passes in: the
 * license data, an error string and several flags that actions write back to. While no data has
 * arrived, it shows an error notice with a retry, or a loading indicator. Once data exists, it
 * derives a status label and colour scheme from the license and lays out a status card with
 * billing and sync buttons. The busy, notice and reload holders are shared with act and with the
 * Android card, so an action started in either place disables the sync button and reports through
 * the same notice slot. Content is a ColumnScope extension, so it must be called inside a Column.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.PauseCircle
import androidx.compose.material.icons.rounded.VerifiedUser
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dortarel.edumanage.data.license.frLongDate
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.SubMobileApp
import com.dortarel.edumanage.data.network.SubscriptionState
import com.dortarel.edumanage.ui.native_.NativeCard
import com.dortarel.edumanage.ui.native_.NativeLoading
import com.dortarel.edumanage.ui.native_.NativeNotice
import com.dortarel.edumanage.ui.native_.NativePalette

import kotlinx.coroutines.CoroutineScope

// Page body of the subscription screen: license status card, actions, notices and the optional Android / mobile app cards.
internal class SubscriptionScreenContent(
    private val errorState: MutableState<String?>,
    private val reloadState: MutableState<Int>,
    private val dataState: MutableState<SubscriptionState?>,
    private val onOpenWeb: (String, String) -> Unit,
    private val scope: CoroutineScope,
    private val api: EduApiClient,
    private val busyState: MutableState<Boolean>,
    private val noticeState: MutableState<Pair<String, Boolean>?>,
    private val confirmReactivateState: MutableState<Boolean>,
    private val choiceState: MutableState<String>,
    private val reasonState: MutableState<String>
) {

    /**
     * Every holder's value is read during composition, so any write to it by act, by the retry
     * lambda or by the child cards recomposes this body.
     */
    @Composable
    fun ColumnScope.Content() {
        val error = errorState.value
        if (error != null) {
            // The retry only increments the reloadState counter (for example from 0 to 1) and
            // fetches nothing itself.
            NativeNotice(error, true, {
                reloadState.value = reloadState.value + 1
            })
        }
        val sub = dataState.value
        // With no data the function returns early, so nothing below is drawn. When an error is
        // also present, only the error notice shows and the loading indicator is skipped.
        if (sub == null) {
            if (errorState.value == null) NativeLoading(3, "Connexion au serveur de licences")
            return
        }

        val lic = sub.license
        // A license is active only when its status is in the set and its level is below 2. The set
        // check is case-sensitive and includes the empty string, so a blank status counts as
        // active, but "ACTIVE" does not. For example, status "grace" with level 2 is not active.
        val active = lic.status in setOf("active", "valid", "grace", "") && lic.level < 2
        // Branches are tested in order, so a named status beats the level check. "paused" with
        // level 4 still shows the pause label. An inactive "grace" license falls through to the
        // level test: level 3 or more gives "Accès suspendu", and level 2 gives "Abonnement à
        // renouveler".
        val (title, color, bg) = when {
            active -> Triple("Licence active", Color(0xFF047857), Color(0xFFECFDF5))
            lic.status.lowercase() == "paused" -> Triple("Abonnement en pause", Color(0xFF334E68), Color(0xFFF0F4F8))
            lic.status.lowercase() == "revoked" -> Triple("Licence désactivée", Color(0xFF9F1239), Color(0xFFFFF1F2))
            lic.status.lowercase() == "no_license" -> Triple("Non activé", Color(0xFF475569), Color(0xFFF8FAFC))
            lic.level >= 3 -> Triple("Accès suspendu", Color(0xFFB45309), Color(0xFFFFF7ED))
            else -> Triple("Abonnement à renouveler", Color(0xFFB45309), Color(0xFFFFF7ED))
        }

        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(NativePalette.surface)
                .border(1.dp, NativePalette.line, RoundedCornerShape(16.dp))
        ) {
            // A thin strip across the top of the card in the status colour.
            Box(Modifier.fillMaxWidth().height(4.dp).background(color))
            Column(
                modifier = Modifier.padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(bg)
                        .padding(horizontal = 12.dp, vertical = 5.dp),
                    horizontalArrangement = Arrangement.spacedBy(7.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Only the active and paused states get their own icons; every other state
                    // shares the Info icon.
                    Icon(
                        if (active) Icons.Rounded.VerifiedUser else if (lic.status.lowercase() == "paused") Icons.Rounded.PauseCircle else Icons.Rounded.Info,
                        null,
                        Modifier.size(14.dp),
                        tint = color
                    )
                    Text(title, color = color, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
                }
                if (lic.structure.isNotBlank()) {
                    Text(lic.structure, color = NativePalette.text, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                }
                if (lic.expiresAt.isNotBlank()) {
                    // The date prefix follows the same status split as the label, and the date
                    // text comes from frLongDate applied to the raw expiresAt string.
                    Text(
                        (when {
                            lic.status.lowercase() == "paused" -> "Fin de la période payée : "
                            active -> "Payé jusqu’au "
                            else -> "Échéance : "
                        }) + frLongDate(lic.expiresAt),
                        color = NativePalette.muted,
                        fontSize = 14.sp
                    )
                }
                // The reassurance message appears for every non-active state, including
                // "no_license".
                if (!active) {
                    Text(
                        "Vos données sont en sécurité : rien n’est supprimé pendant une échéance, une suspension ou une pause.",
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .background(Color(0xFFF0FDF4))
                            .padding(10.dp),
                        color = Color(0xFF14532D),
                        fontSize = 13.sp
                    )
                }
                Row(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(
                        onClick = { onOpenWeb("Facturation de la licence", sub.billingPath.ifBlank { "facturationLicence.php" }) },
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1F3A5F), contentColor = Color.White)
                    ) { Text(if (active) "Gérer mon abonnement" else "Renouveler l’abonnement") }
                    OutlinedButton(
                        onClick = { act(scope, busyState, api, noticeState, reloadState, "sync") },
                        enabled = !busyState.value,
                        shape = RoundedCornerShape(10.dp)
                    ) { Text("Vérifier l’état") }
                }
            }
        }
        val n = noticeState.value
        // The notice shows below the card. Its Boolean goes through as the second NativeNotice
        // argument, the same slot the error notice fills with true and the offline notice with
        // false.
        if (n != null) NativeNotice(n.first, n.second)
        // The offline notice is added alongside the card, which still renders whatever state was
        // loaded.
        if (!sub.online) {
            NativeNotice("Serveur de licences injoignable pour le moment : l'état affiché est celui enregistré localement.", false)
        }

        val android = sub.android
        // The Android card appears only when that section is present, and it receives the same
        // shared holders, so its actions affect the busy flag and the notice above.
        if (android != null) {
            NativeCard {
                with(SubscriptionContent(
                    subscription = android,
                    scope = scope,
                    api = api,
                    confirmReactivate = confirmReactivateState,
                    busy = busyState,
                    choice = choiceState,
                    reason = reasonState,
                    notice = noticeState,
                    reload = reloadState
                )) { Content() }
            }
        }

        val mobileApp = sub.mobileApp
        // A mobile app section with a blank schoolCode is hidden, not shown empty.
        if (mobileApp != null && mobileApp.schoolCode.isNotBlank()) {
            NativeCard {
                SubscriptionMobileAppContent(mobileApp)
            }
        }
    }
}

/** Carte de l'application mobile : son état et le code de l'établissement. */
@Composable
private fun SubscriptionMobileAppContent(app: SubMobileApp) {
    Text("Application mobile", color = NativePalette.text, fontWeight = FontWeight.Bold)
    Text(
        when {
            app.adminBlocked -> "Bloquée par l'administration"
            app.active -> "Active"
            app.included || app.entitled -> "Incluse dans votre abonnement"
            else -> "Non activée"
        },
        color = NativePalette.muted, fontSize = 12.sp,
    )
    Text("Code établissement : ${app.schoolCode}", color = NativePalette.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
}
