/*
 * Draws the Tenafep screen body from Compose states that the caller owns. It first shows the error
 * and message notices. Once dataState holds a value, it adds a year picker, four count metrics, a
 * finalists section and one card per candidate. This composable changes a state directly only when
 * a year is picked, which writes anneeState. It passes other states on to the finalists section
 * and the candidate actions.
 */
package com.dortarel.edumanage.ui.screens.sections

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.EmojiEvents
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.Person
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.dortarel.edumanage.data.network.SecCandidat
import com.dortarel.edumanage.data.network.SecTenafep
import com.dortarel.edumanage.data.network.SectionsApi
import com.dortarel.edumanage.ui.native_.NativeCard
import com.dortarel.edumanage.ui.native_.NativeFormSection
import com.dortarel.edumanage.ui.native_.NativeLoading
import com.dortarel.edumanage.ui.native_.NativeMetric
import com.dortarel.edumanage.ui.native_.NativeMetrics
import com.dortarel.edumanage.ui.native_.NativeNotice
import com.dortarel.edumanage.ui.native_.NativePalette
import com.dortarel.edumanage.ui.native_.NativeTitle

import kotlinx.coroutines.CoroutineScope

/**
 * Holds no state of its own: every field is shared with the caller, and reads inside invoke make
 * the UI recompose when they change.
 */
internal class PrimaireTenafepScreenContent(
    private val errorState: MutableState<String?>,
    private val messageState: MutableState<String?>,
    private val dataState: MutableState<SecTenafep?>,
    private val anneeState: MutableState<String>,
    private val scope: CoroutineScope,
    private val api: SectionsApi,
    private val centreState: MutableState<String>,
    private val busyState: MutableState<Boolean>,
    private val editState: MutableState<SecCandidat?>,
    private val retirerState: MutableState<SecCandidat?>
) {
    @Composable
    operator fun ColumnScope.invoke() {
        val error = errorState.value
        error?.let { NativeNotice(it, true) }
        val message = messageState.value
        message?.let { NativeNotice(it) }
        // While data is null, the spinner shows only if there is no error, so a failed load shows
        // just the error notice. The return skips all content below.
        val data = dataState.value ?: run {
            if (errorState.value == null) {
                NativeLoading(3)
            }
            return
        }
        // Each year is paired with itself as both value and label. Picking one sets anneeState and
        // fetches nothing here.
        SecDropdown(
            label = "Année",
            value = data.annee,
            options = data.annees.map { it to it },
            onValue = { anneeState.value = it }
        )
        NativeMetrics(
            listOf(
                NativeMetric("Inscrits", data.inscrits.toString(), Icons.Rounded.Groups, NativePalette.Blue),
                NativeMetric("Admis", data.admis.toString(), Icons.Rounded.EmojiEvents, NativePalette.Green),
                NativeMetric("Recalés", data.recales.toString(), Icons.Rounded.Person, NativePalette.Pink),
                NativeMetric("Liste d'attente", data.listeAttente.toString(), Icons.Rounded.CalendarMonth, NativePalette.Orange)
            )
        )
        // Counts finalists whose inscrit is false. For example, 12 finalists with 3 unregistered
        // gives the title "Finalistes 6P : 12 · non inscrits : 3".
        val missingFinalistes = data.finalistes.count { !it.inscrit }
        NativeFormSection(
            title = "Finalistes 6P : ${data.finalistes.size} · non inscrits : $missingFinalistes",
            content = PrimaireTenafepFinalistesSection(missingFinalistes, scope, api, data, centreState, busyState, messageState, dataState, errorState, anneeState)
        )
        NativeTitle("Candidats", data.candidats.size.toString())
        // An empty list still shows the title with count 0, followed by this notice.
        if (data.candidats.isEmpty()) {
            NativeNotice("Aucun candidat inscrit pour ${data.annee}.")
        }
        // Each card's actions get editState and retirerState along with the candidate.
        data.candidats.forEach { candidat ->
            NativeCard(actions = PrimaireTenafepCandidatActions(candidat, editState, retirerState))
        }
    }
}
