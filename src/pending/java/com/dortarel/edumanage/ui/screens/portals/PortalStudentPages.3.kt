/*
 * Renders a student's editable profile as form sections built from a PortalStudentProfile:
 * identification, contact details, parents and, only when the school asks for it, health. Each
 * edited value lives in local Compose state, seeded once from the profile. The locked set disables
 * single fields by key, and a filled identifier is frozen on its own. Date, identifier and phone
 * checks together enable the save button. On click, onSave receives the trimmed core values, a
 * snapshot of the extra fields and the identifier.
 */
package com.dortarel.edumanage.ui.screens.portals

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Save
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.data.network.PortalStudentProfile
import com.dortarel.edumanage.ui.native_.NativeButton
import com.dortarel.edumanage.ui.native_.NativeChip
import com.dortarel.edumanage.ui.native_.NativeField
import com.dortarel.edumanage.ui.native_.NativeFormSection
import com.dortarel.edumanage.ui.native_.NativePalette
import com.dortarel.edumanage.ui.native_.NativePhoneField
import com.dortarel.edumanage.ui.native_.phoneOk

/**
 * Accepts YYYY-MM-DD with a year from 1900 to 2099, a month from 01 to 12 and a day from 01 to 31,
 * whatever the month. "2010-05-14" matches, but "2010-5-14" does not.
 */
private val PROFILE_DATE = Regex("^(19|20)[0-9]{2}-(0[1-9]|1[0-2])-(0[1-9]|[12][0-9]|3[01])$")

/**
 * onSave gets the six core values in a fixed order: birth date, birthplace, phone, address,
 * father's name and mother's name. The extra map is keyed by field key, and the identifier is ""
 * when it is already set.
 */
@Composable
private fun ProfileForm(
    profile: PortalStudentProfile,
    busy: Boolean,
    locked: Set<String>,
    onSave: (profil: List<String>, extra: Map<String, String>, numeroId: String) -> Unit,
) {
    // remember has no key here, so these states are seeded only on first composition. A different
    // profile passed later does not reset them, unlike labels, which is keyed on profile.
    val dateState = remember { mutableStateOf(profile.dateNaissanceIso) }
    val lieuState = remember { mutableStateOf(profile.lieuNaissance) }
    val phoneState = remember { mutableStateOf(profile.telephone) }
    val adresseState = remember { mutableStateOf(profile.adresse) }
    val pereState = remember { mutableStateOf(profile.nomPere) }
    val mereState = remember { mutableStateOf(profile.nomMere) }
    val numeroState = remember { mutableStateOf(profile.numeroId) }
    // Copies profile.extra into an observable map so that edits recompose. If two entries share a
    // key, the later value wins.
    val extra = remember {
        mutableStateMapOf<String, String>().also { map -> profile.extra.forEach { f -> map[f.key] = f.value } }
    }
    // Decides which extra fields appear at all. The key is tested against the locked set, and the
    // label is the text shown.
    val labels = remember(profile) { profile.extra.associate { it.key to it.label } }
    // A blank date counts as valid, so the birth date is optional for saving.
    val dateOk = dateState.value.isBlank() || PROFILE_DATE.matches(dateState.value)
    // L'identifiant ne se remplit qu'une seule fois : déjà renseigné, il est verrouillé.
    val idLocked = profile.numeroId.isNotBlank()
    // Si l'identifiant est verrouillé ou vide, pas de contrôle de format ;
    // sinon 4 à 20 caractères (lettres, chiffres, / . -), commençant par une lettre ou un chiffre.
    val idOk = idLocked || numeroState.value.isBlank() ||
        Regex("^[A-Za-z0-9][A-Za-z0-9/.\\-]{3,19}$").matches(numeroState.value.trim())

    // Définis en haut du formulaire, ils servent aussi à valider le téléphone plus bas
    // (phonesValid / saveEnabled).
    val phoneExtraKeys = setOf("telephone_eleve", "telephone_pere", "telephone_mere", "telephone_tuteur")
    // Shown only when idLocked, under the identification row.
    val lockedHint = "Déjà enregistré : utilisez « Demander une correction »."

    NativeFormSection("Identification") {
        // This chip follows profile.isLocked only, apart from the per-field locked set.
        if (profile.isLocked) NativeChip("Verrouillée", NativePalette.Amber)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The change callback also drops input when idLocked, on top of enabled = false.
            NativeField("Numéro d'identifiant", numeroState.value, { if (!idLocked) numeroState.value = it }, Modifier.weight(0.45f), enabled = !idLocked)
            NativeField("Date de naissance (AAAA-MM-JJ)", dateState.value, { dateState.value = it }, Modifier.weight(0.55f),
                error = if (!dateOk) "Format attendu : 2010-05-14" else null, enabled = !locked.contains("date_naissance"))
        }
        if (idLocked) {
            Text(lockedHint, color = NativePalette.Muted, fontSize = 11.sp)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            NativeField("Lieu de naissance", lieuState.value, { lieuState.value = it }, Modifier.weight(1f), enabled = !locked.contains("lieu_naissance"))
            // Le groupe sanguin se choisit plus bas, dans la section « Santé ».
        }
        // Every extra field except the blood group and the phone keys is shown here as free
        // multi-line text. The phone keys are shown in the two sections below.
        labels.filterKeys { it != "groupe_sanguin" && it !in phoneExtraKeys }.forEach { (key, label) ->
            NativeField(label, extra[key] ?: "", { extra[key] = it }, Modifier.fillMaxWidth(),
                enabled = !locked.contains(key), minLines = 2)
        }
    }

    NativeFormSection("Coordonnées") {
        NativePhoneField("Téléphone de l'élève *", phoneState.value, { phoneState.value = it },
            modifier = Modifier.fillMaxWidth(), enabled = !locked.contains("telephone"))
        // Téléphones supplémentaires demandés par l'école (ex. téléphone des parents).
        labels.filterKeys { it in phoneExtraKeys }.forEach { (key, label) ->
            NativePhoneField(label, extra[key] ?: "", { extra[key] = it },
                modifier = Modifier.fillMaxWidth(), enabled = !locked.contains(key))
        }
        // The address comes from profile.adresse and is returned in fourth position.
        NativeField("Adresse complète", adresseState.value, { adresseState.value = it }, enabled = !locked.contains("adresse"), minLines = 2)
    }

    NativeFormSection("Parents et tuteur") {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            NativeField("Nom complet du père", pereState.value, { pereState.value = it }, Modifier.weight(1f), enabled = !locked.contains("nom_pere"))
            NativeField("Nom complet de la mère", mereState.value, { mereState.value = it }, Modifier.weight(1f), enabled = !locked.contains("nom_mere"))
        }
        // The same phone extras are shown again here with uppercase labels. Both fields read and
        // write the same extra entry, so an edit in either one shows in both.
        labels.filterKeys { it in phoneExtraKeys }.forEach { (key, label) ->
            NativeField(label.uppercase(), extra[key] ?: "", { extra[key] = it },
                Modifier.fillMaxWidth(), enabled = !locked.contains(key))
        }
    }

    // Groupe sanguin en chips, seulement si l'école le demande ; re-cliquer le groupe choisi le désélectionne.
    if ("groupe_sanguin" in labels) {
        // Chips come from profile.bloodGroups. Clicking the selected group stores "" rather than
        // removing the key, so the saved map still carries groupe_sanguin.
        NativeFormSection("Santé") {
            Text("Groupe sanguin", color = NativePalette.Muted, fontSize = 12.sp)
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Selection compares the stored value with g by exact string. A stored value that
                // is not in bloodGroups leaves every chip unselected.
                profile.bloodGroups.forEach { g ->
                    FilterChip(
                        selected = extra["groupe_sanguin"] == g,
                        onClick = { extra["groupe_sanguin"] = if (extra["groupe_sanguin"] == g) "" else g },
                        label = { Text(g) },
                    )
                }
            }
        }
    }

    // Les numéros non verrouillés doivent être valides ; les champs verrouillés ne sont pas contrôlés.
    val phonesValid = ("telephone" in locked || phoneOk(phoneState.value)) &&
        phoneExtraKeys.all { key -> key in locked || phoneOk(extra[key] ?: "") }

    // Un numéro d'identifiant, s'il est saisi, doit être plausible. Non obligatoire.
    val saveEnabled = dateOk && idOk && phonesValid && !busy

    // Disabled while busy, even when every field is valid. When idLocked it sends "" instead of
    // the existing identifier. extra.toMap() passes a copy, so later edits do not change what was
    // handed to onSave.
    NativeButton(
        "Enregistrer ma fiche",
        enabled = saveEnabled,
        loading = busy,
        icon = Icons.Rounded.Save,
        onClick = {
            onSave(
                listOf(
                    dateState.value.trim(),
                    lieuState.value.trim(),
                    phoneState.value.trim(),
                    adresseState.value.trim(),
                    pereState.value.trim(),
                    mereState.value.trim(),
                ),
                extra.toMap(),
                if (idLocked) "" else numeroState.value.trim(),
            )
        },
    )
    // Shown whenever phonesValid is false, for the main phone and for every key in phoneExtraKeys,
    // even those the school did not request.
    if (!phonesValid) {
        Text("Corrigez les numéros de téléphone signalés en rouge avant d'enregistrer.", color = NativePalette.Pink, fontSize = 12.sp)
    }
}
