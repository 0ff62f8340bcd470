/*
 * Shown after sign-in while the licence hub has not approved this device. The device is declared
 * again every 15 seconds (or on demand); an answer other than pending or rejected lets the user
 * in, and cancelling signs out.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PhonelinkLock
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.data.license.LicenseManager
import com.dortarel.edumanage.ui.screens.login.AccessAurora
import com.dortarel.edumanage.ui.screens.login.AccessColors
import com.dortarel.edumanage.ui.screens.login.accessGlass
import kotlinx.coroutines.delay
import org.koin.compose.getKoin

/** Attente de la validation de l'appareil par l'établissement. */
@Composable
fun DeviceWaitScreen(onApproved: () -> Unit, onCancel: () -> Unit) {
    // The Koin container is read during composition, and the LicenseManager is remembered so it is
    // resolved only once for this screen.
    val koin = getKoin()
    val license = remember { koin.get<LicenseManager>() }
    // null : le hub de licence n'a pas répondu.
    var status by remember { mutableStateOf<String?>("pending") }
    // This counter exists only as the key of the polling effect below. Bumping it cancels the
    // running loop, including any delay in progress, and starts a new loop that declares the
    // device at once.
    var checks by remember { mutableIntStateOf(0) }
    // Each pass declares the device again. A failed call yields null, and the loop waits and
    // retries; that includes while the screen shows the hub as unreachable.
    LaunchedEffect(checks) {
        while (true) {
            status = runCatching { license.registerDevice().status }.getOrNull()
            // Any other answer is treated as approval: a status that is present and is neither
            // "pending" nor "rejected". A "rejected" answer keeps polling, so a later approval
            // still lets the user in without any action on the screen.
            if (status != null && status !in setOf("pending", "rejected")) {
                onApproved()
                // Returning ends the loop after approval so that onApproved is not called twice.
                return@LaunchedEffect
            }
            delay(15_000)
        }
    }
    // The layout has three layers: a full-screen night background, the aurora behind it, and one
    // glass card capped at 480 dp wide, centred on larger screens.
    Box(Modifier.fillMaxSize().background(AccessColors.night), contentAlignment = Alignment.Center) {
        AccessAurora()
        Column(
            Modifier.widthIn(max = 480.dp).fillMaxWidth().padding(22.dp).accessGlass().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The icon is decorative, so it has no content description.
            Icon(Icons.Rounded.PhonelinkLock, null, Modifier.size(48.dp), tint = AccessColors.cyan)
            // A null status (hub unreachable) keeps the pending title; only the message below
            // changes.
            Text(
                if (status == "rejected") "Appareil refusé" else "Appareil en attente de validation",
                color = Color.White, fontSize = 21.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
            )
            Text(
                when (status) {
                    "rejected" -> "L'établissement a refusé cet appareil. Contactez l'administration si c'est une erreur."
                    null -> "Le serveur de licence est injoignable. Nouvel essai dans quelques instants."
                    else -> "L'administration de votre établissement doit approuver cet appareil. Cet écran s'ouvrira de lui-même dès la validation."
                },
                color = AccessColors.textSoft, fontSize = 14.sp, textAlign = TextAlign.Center,
            )
            // The spinner shows only while the status is "pending". A rejected answer or an
            // unreachable hub hides it, although polling continues in both cases.
            if (status == "pending") CircularProgressIndicator(Modifier.size(26.dp), color = AccessColors.cyan, strokeWidth = 2.dp)
            // Pressing this restarts the polling effect through its key, so a check runs now
            // instead of after up to 15 seconds.
            TextButton({ checks++ }) { Text("Vérifier maintenant", color = Color.White) }
            // Cancelling only calls onCancel; the polling stops when this screen leaves
            // composition.
            TextButton(onCancel) { Text("Se déconnecter", color = AccessColors.rose) }
        }
    }
}
