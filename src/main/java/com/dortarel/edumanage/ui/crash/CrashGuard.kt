package com.dortarel.edumanage.ui.crash

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.dortarel.edumanage.data.network.EduApiClient
import org.koin.compose.getKoin

/** État global lu par le garde-fou. */
object CrashGuard {
    /** Titre de l'écran visible — utilisé dans le signalement. */
    var currentScreen: String = "Démarrage"
    /** Fournisseur lisant le rapport en attente, s'il y en a un. */
    var readPending: () -> CrashReport? = { null }
    /** Effacement de l'en-attente (après envoi réussi ou acquittement utilisateur). */
    var clearPending: () -> Unit = {}
}

/**
 * Si un rapport de plantage est en attente, affiche une alerte et renvoie le rapport ;
 * l'en-attente est effacée après envoi réussi ou acquittement de l'utilisateur.
 */
@Composable
fun CrashReportDialog() {
    val koin = getKoin()
    val api = remember { koin.get<EduApiClient>() }
    // If the pending report cannot be read, no dialog is shown, and the failure does not propagate
    // from composition.
    var report by remember { mutableStateOf(runCatching { CrashGuard.readPending() }.getOrNull()) }
    // A local copy allows a smart cast, which the delegated var does not.
    val current = report
    if (current != null) {
        // Keyed on the report, so the send restarts only for a new report. Dismissing removes the
        // dialog and cancels the send.
        LaunchedEffect(current) {
            val ok = api.reportCrash(current.screen, current.error, current.trace, current.version)
            // On failure the report stays pending until the user acknowledges it.
            if (ok.isSuccess) CrashGuard.clearPending()
        }
        AlertDialog(
            onDismissRequest = { report = null; CrashGuard.clearPending() },
            confirmButton = {
                TextButton(onClick = { report = null; CrashGuard.clearPending() }) { Text("OK") }
            },
            title = { Text("L'application a rencontré un problème") },
            text = { Text("Une erreur est survenue sur l'écran « ${current.screen} ». " +
                "Le problème a été signalé automatiquement pour être corrigé. Vous pouvez continuer à " +
                "utiliser l'application ; si l'écran se ferme encore, passez par la version web de ce module en attendant la correction.") },
        )
    }
}
