/*
 * Shows the teacher's loaded profile and lets the teacher ask the direction to correct one field
 * at a time. The profile is fetched from EduApiClient in a LaunchedEffect keyed on reloadCount, so
 * each increment refetches it. Both the retry button and a successful submission increment it.
 * Tapping a correction button stores that field's key in askCorrection, which opens the
 * AlertDialog; the dialog's form state is remembered per key. After a successful submission the
 * dialog closes, a confirmation goes into pending and the profile reloads.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.ProfileMeResponse
import com.dortarel.edumanage.data.network.userFacingMessage
import com.dortarel.edumanage.ui.native_.NativePage
import com.dortarel.edumanage.ui.native_.NativePalette
import com.dortarel.edumanage.ui.native_.NativePhoneField

import kotlin.collections.listOf
import kotlin.text.take

import kotlinx.coroutines.launch

import org.koin.compose.getKoin

const val TEACHER_IDENTITY_NATIVE = "Ma fiche d'identité"

/**
 * Fallback labels for the dialog title when the profile has no label for a key; only key and label
 * are read in this file.
 */
private val TEACHER_FIELDS = listOf(
    IdField("sexe", "Sexe", "sexe"),
    IdField("date_naissance", "Date de naissance", "date"),
    IdField("lieu_naissance", "Lieu de naissance"),
    IdField("nationalite", "Nationalité"),
    IdField("telephone", "Téléphone (WhatsApp)", "phone"),
    IdField("email", "Adresse e-mail", "email"),
    IdField("adresse", "Adresse du domicile"),
    IdField("grade", "Grade / diplôme"),
    IdField("specialite", "Spécialité / discipline"),
)

/**
 * Fiche d'identité de l'enseignant : affiche le profil chargé et permet de demander
 * à la direction la correction d'un champ.
 */
@Composable
fun TeacherIdentityScreen(onBack: () -> Unit) {
    val koin = getKoin()
    val client = remember { koin.get<EduApiClient>() }
    val scope = rememberCoroutineScope()
    var profile by remember { mutableStateOf<ProfileMeResponse?>(null) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Message shown at the top of the page; the Boolean picks pink when true, otherwise muted, and
    // this file only ever sets false.
    var pending by remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    // Never read for display; changing it restarts the LaunchedEffect below and refetches the
    // profile.
    var reloadCount by remember { mutableStateOf(0) }
    var busy by remember { mutableStateOf(false) }
    // Cleared on each successful profile load.
    val draft = remember { mutableStateMapOf<String, String>() }
    var askCorrection by remember { mutableStateOf<String?>(null) }

    // Runs on first composition and again whenever reloadCount changes. On failure profile is left
    // as it was, so an earlier profile stays on screen beside the error.
    LaunchedEffect(reloadCount) {
        client.profileMe().onSuccess {
            profile = it
            draft.clear()
        }.onFailure { errorMessage = it.userFacingMessage() }
    }

    NativePage(TEACHER_IDENTITY_NATIVE, onBack) {
        pending?.let { (message, isError) ->
            Text(message, color = if (isError) NativePalette.pink else NativePalette.muted, fontSize = 12.sp)
        }
        errorMessage?.let {
            Text(it, color = NativePalette.pink, fontSize = 12.sp)
            // Clears the error first so the loading text can show again, then bumps reloadCount to
            // restart the fetch.
            TextButton(onClick = { errorMessage = null; reloadCount++ }, enabled = !busy) { Text("Réessayer") }
        }
        val data = profile
        if (data == null) {
            // Loading text appears only while there is neither a profile nor an error.
            if (errorMessage == null) Text("Chargement…", color = NativePalette.muted, fontSize = 12.sp)
        } else {
            // One button per field the server lists; a null list shows none, and a null label
            // falls back to the raw key.
            data.correctionFields.orEmpty().forEach { correction ->
                TextButton(onClick = { askCorrection = correction.key }, enabled = !busy) {
                    Text("Corriger : ${correction.label ?: correction.key}")
                }
            }
        }
    }

    // The title label is resolved in order: the server's label, then the TEACHER_FIELDS label,
    // then "Nom complet" for "nom_complet", otherwise the raw key. For example, "grade" with no
    // server label gives "Grade / diplôme".
    askCorrection?.let { field ->
        val label = profile?.correctionFields?.firstOrNull { it.key == field }?.label
            ?: TEACHER_FIELDS.firstOrNull { it.key == field }?.label
            ?: if (field == "nom_complet") "Nom complet" else field
        // Keyed on field, so opening another field starts with an empty form and no error.
        var value by remember(field) { mutableStateOf("") }
        var motif by remember(field) { mutableStateOf("") }
        var sending by remember(field) { mutableStateOf(false) }
        var err by remember(field) { mutableStateOf<String?>(null) }
        // A phone field uses NativePhoneField, and Send needs at least 10 trimmed characters for
        // it.
        val isPhone = field == "telephone"
        // Send needs no request in flight, a non-blank value and a non-blank motif. While sending,
        // neither an outside tap nor Annuler closes the dialog.
        AlertDialog(
            onDismissRequest = { if (!sending) askCorrection = null },
            title = { Text("Corriger : $label", fontWeight = FontWeight.Bold) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(
                        if (field == "nom_complet")
                            "Écrivez le nom exactement comme sur votre pièce d'identité : NOM POSTNOM Prénom."
                        else "La direction vérifiera puis mettra votre fiche à jour.",
                        color = NativePalette.muted, fontSize = 12.sp,
                    )
                    if (isPhone) {
                        NativePhoneField(value, { value = it }, "Numéro correct")
                    } else {
                        // Input past 160 characters is cut off rather than rejected.
                        OutlinedTextField(value = value, onValueChange = { value = it.take(160) }, singleLine = true,
                            label = { Text("Valeur correcte") }, modifier = Modifier.fillMaxWidth())
                    }
                    // The reason is required and is truncated to 500 characters.
                    OutlinedTextField(value = motif, onValueChange = { motif = it.take(500) },
                        label = { Text("Motif *") }, minLines = 2, modifier = Modifier.fillMaxWidth())
                    err?.let { Text(it, color = NativePalette.pink, fontSize = 12.sp) }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !sending && value.trim().isNotEmpty() &&
                        (!isPhone || value.trim().length >= 10) && motif.trim().isNotEmpty(),
                    onClick = {
                        sending = true; err = null
                        scope.launch {
                            // Trimmed values are sent. On failure the error appears inside the
                            // dialog and it stays open for another try.
                            client.submitCorrectionRequest(field, value.trim(), motif.trim()).onSuccess {
                                askCorrection = null; pending = "Correction envoyée à la direction pour validation" to false
                                reloadCount++
                            }.onFailure { err = it.userFacingMessage() }
                            // Runs after either outcome so the buttons enable again after a
                            // failure.
                            sending = false
                        }
                    },
                ) { Text(if (sending) "Envoi…" else "Envoyer à la direction") }
            },
            dismissButton = { TextButton(onClick = { askCorrection = null }, enabled = !sending) { Text("Annuler") } },
        )
    }
}
