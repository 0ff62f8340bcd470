/*
 * Renders the identity-request review list inside a column: an intro card, status filter chips,
 * error and notice banners, and then a loading placeholder, an empty message or one card per
 * request. All state is hoisted into MutableState and snapshot holders passed in by the caller, so
 * this function only reads and writes them. The chips write status, the retry action bumps reload,
 * and, only while the pending tab is shown, taps and the select-all box add or remove request ids
 * in selected.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.IdentityRequest
import com.dortarel.edumanage.data.prefs.AppPreferences
import com.dortarel.edumanage.ui.native_.NativeCard
import com.dortarel.edumanage.ui.native_.NativeLoading
import com.dortarel.edumanage.ui.native_.NativeNotice
import com.dortarel.edumanage.ui.native_.NativePalette
import com.dortarel.edumanage.ui.native_.homeReveal

@Composable
fun ColumnScope.IdentityRequestsScreenContent(
    status: MutableState<String>,
    selected: SnapshotStateList<Int>,
    error: MutableState<String?>,
    reload: MutableState<Int>,
    notice: MutableState<String?>,
    items: MutableState<List<IdentityRequest>?>,
    api: EduApiClient,
    prefs: AppPreferences,
) {
    NativeCard(color = NativePalette.blue) { identityRequestsIntro() }
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each pair is a status key and its label. Switching tabs clears the selection, so ids
        // picked under one status never carry over to another.
        listOf("pending" to "En attente", "approved" to "Validées", "rejected" to "Refusées").forEach { (key, l) ->
            FilterChip(
                selected = status.value == key,
                onClick = { status.value = key; selected.clear() },
                label = { Text(l) },
            )
        }
    }
    // Retry only increments reload instead of fetching here. The error banner can appear alongside
    // a list that is already loaded.
    error.value?.let { NativeNotice(it, true, onRetry = { reload.value++ }) }
    notice.value?.let { NativeNotice(it) }

    val list = items.value
    when {
        // A null list means not yet loaded. The spinner shows only when there is no error, so a
        // failed first load shows just the error banner.
        list == null -> if (error.value == null) NativeLoading(3)
        list.isEmpty() -> {
            NativeNotice(
                if (status.value == "pending") "Aucune demande en attente. Tout est à jour."
                else "Aucune demande dans cette liste.",
            )
        }
        else -> {
            if (status.value == "pending") {
                Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                    // Only the counts are compared. For example, 3 selected ids against 3 rows
                    // checks the box.
                    val allSel = selected.size == list.size
                    Checkbox(
                        checked = allSel,
                        onCheckedChange = {
                            selected.clear()
                            if (it) selected.addAll(list.map { r -> r.id })
                        },
                    )
                    Text("Tout sélectionner (${list.size})", color = NativePalette.text, fontSize = 13.sp)
                }
            }
            // The reveal index is capped at 10, so every row from the eleventh onward gets the
            // same reveal value.
            list.forEachIndexed { index, request ->
                val sel = selected.contains(request.id)
                NativeCard(
                    modifier = Modifier.homeReveal(index.coerceAtMost(10)),
                    onClick = if (status.value == "pending") {
                        { if (sel) selected.remove(request.id) else selected.add(request.id) }
                    } else null,
                ) {
                    IdentityRequestItem(sel, request, status, selected, api, prefs)
                }
            }
        }
    }
}
