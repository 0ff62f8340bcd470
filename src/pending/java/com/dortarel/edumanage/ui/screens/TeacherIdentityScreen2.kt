/*
 * Renders a teacher's own identity sheet inside a column: an error notice with retry, a loading or
 * no-record fallback, a header with completion progress, locked and editable fields, a save button
 * and a history of correction requests. All state lives in the MutableState holders and the draft
 * map passed to the class, so recomposition reads them directly and edits write straight into
 * draft. On save, the draft is compared with the loaded profile, and only changed unlocked fields
 * go through EduApiClient in the given scope, together with the notice, reload and saving states.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Save
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.ProfileMeResponse
import com.dortarel.edumanage.ui.native_.NativeButton
import com.dortarel.edumanage.ui.native_.NativeFormSection
import com.dortarel.edumanage.ui.native_.NativeLoading
import com.dortarel.edumanage.ui.native_.NativeNotice
import com.dortarel.edumanage.ui.native_.phoneOk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds no state of its own. Every holder belongs to the caller, so the same draft and state
 * objects must be passed across recompositions for edits and flags to persist.
 */
private class TeacherIdentityScreen2(
    private val draft: SnapshotStateMap<String, String>,
    private val scope: CoroutineScope,
    private val api: EduApiClient,
    private val errorState: MutableState<String?>,
    private val reloadState: MutableState<Int>,
    private val dataState: MutableState<ProfileMeResponse?>,
    private val noticeState: MutableState<Pair<String, Boolean>?>,
    private val askCorrectionState: MutableState<String?>,
    private val savingState: MutableState<Boolean>,
) {
    /**
     * Renders nothing beyond the error notice until dataState is non-null, and returns early for
     * accounts without a teacher record.
     */
    @Composable
    fun ColumnScope.Content() {
        // Retry clears the error and increments reloadState, the same counter that is handed to
        // the save call.
        errorState.value?.let {
            NativeNotice(
                it,
                true,
                onRetry = {
                    errorState.value = null
                    reloadState.value++
                },
            )
        }
        val data = dataState.value
        if (data == null) {
            // The loader shows only while there is no error, so a failed load shows just the
            // notice.
            if (errorState.value == null) {
                NativeLoading(4)
            }
            return
        }
        val p = data.profile
        // Both conditions must hold: a kind other than "enseignant" or a blank matricule ends the
        // screen here.
        if (data.kind != "enseignant" || data.matricule.isBlank()) {
            NativeNotice(
                "Aucune fiche enseignant n'est rattachée à votre compte. " +
                    "Le secrétariat peut l'associer.",
            )
            return
        }
        val locked = data.lockedFields.toSet()
        // Joins the trimmed, non-blank name parts in order; with postnom blank, "Mbala", "",
        // "Jean" gives "Mbala Jean". When all parts are blank, the header falls back to
        // "Enseignant".
        val nomComplet =
            listOf(p["nom"], p["postnom"], p["prenom"])
                .mapNotNull { it?.trim()?.takeIf { s -> s.isNotBlank() } }
                .joinToString(" ")
        // Counts fields from the loaded profile, not the draft, so unsaved edits don't move the
        // bar; values starting with "0000" count as empty.
        val rempli = TEACHER_FIELDS.count { !p[it.key].isNullOrBlank() && p[it.key]?.startsWith("0000") != true }
        // Animates the filled fraction over 900 ms; for example, 6 filled fields out of 8 animate
        // toward 0.75.
        val anim by animateFloatAsState(rempli.toFloat() / TEACHER_FIELDS.size, tween(900), label = "id")
        // En-tête d'identité : nom officiel + progression de complétude.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(24.dp))
                    .background(Brush.linearGradient(listOf(Color(0xFF0F1E3D), Color(0xFF1E3A8A), Color(0xFF1D4ED8))))
                    .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                nomComplet.ifBlank { "Enseignant" },
                color = Color.White,
                fontWeight = FontWeight.ExtraBold,
                fontSize = 20.sp,
            )
            Text(
                "Matricule ${data.matricule}",
                color = Color.White.copy(alpha = 0.8f),
                fontSize = 13.sp,
            )
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                LinearProgressIndicator(
                    progress = { anim },
                    modifier = Modifier.weight(1f).height(8.dp).clip(RoundedCornerShape(4.dp)),
                    color = if (rempli == TEACHER_FIELDS.size) Color(0xFF34D399) else Color(0xFF38BDF8),
                    trackColor = Color.White.copy(alpha = 0.2f),
                )
                Text(
                    "$rempli / ${TEACHER_FIELDS.size}",
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    fontSize = 13.sp,
                )
            }
            Text(
                if (rempli == TEACHER_FIELDS.size) {
                    "Fiche complète. Merci !"
                } else {
                    "Complétez les informations manquantes : elles servent aux documents officiels et aux notifications."
                },
                color = Color.White.copy(alpha = 0.85f),
                fontSize = 12.sp,
            )
        }
        noticeState.value?.let { (txt, ok) -> NativeNotice(txt, ok) }
        NativeFormSection(title = "Identité") {
            readonlyRow("Nom officiel", nomComplet)
            NativeButton(
                label = "Demander une correction d'identité",
                onClick = { askCorrectionState.value = "identite" },
            )
        }
        NativeFormSection(title = "Mes informations") {
            // Locked fields show the draft value read-only. Others bind directly to draft, so
            // typing updates the map and recomposes the save button's count.
            TEACHER_FIELDS.forEach { f ->
                if (f.key in locked) {
                    readonlyRow(f.label, draft[f.key])
                } else {
                    NativeField(label = f.label, value = draft[f.key] ?: "", onValueChange = { draft[f.key] = it })
                }
            }
        }
        // Keeps unlocked draft entries whose trimmed value differs from the trimmed profile value,
        // with a missing profile key counting as empty; a draft of " 0812 " against a profile
        // value of "0812" is not a change.
        val modifies =
            draft.entries
                .filter { it.key !in locked }
                .associate { it.key to (it.value) }
                .filter { (k, v) -> v.trim() != (p[k] ?: "").trim() }
        // The phone check applies only when telephone is among the changes; otherwise it passes.
        val telOk = modifies["telephone"]?.let { phoneOk(it) } ?: true
        NativeButton(
            label = if (modifies.isEmpty()) "Rien à enregistrer" else "Enregistrer ma fiche (${modifies.size})",
            onClick = {
                savingState.value = true
                scope.launch { api.updateTeacherIdentity(modifies, noticeState, reloadState, savingState) }
            },
            enabled = modifies.isNotEmpty() && telOk && !savingState.value,
            loading = savingState.value,
            iconVector = Icons.Rounded.Save,
        )
        // Historique des demandes de correction.
        if (data.corrections.isNotEmpty()) {
            NativeFormSection(title = "Mes demandes de correction") {
                data.corrections.forEach { c ->
                    val (label, tone) =
                        when (c.statut?.lowercase()) {
                            "approuvee", "approuve" -> "Approuvée" to Tone.Accent
                            "refusee", "rejetee" -> "Refusée" to Tone.Danger
                            else -> "En attente" to Tone.Neutral
                        }
                    KeyValueLine(c.champ, label, valueColor = tone.color())
                }
            }
        }
    }
}
