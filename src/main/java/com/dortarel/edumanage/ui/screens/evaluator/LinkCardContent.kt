/*
 * Renders the body of an access-link card inside a Column: a header with name, team, expiry and an
 * active or inactive chip, a device-usage bar with its count, one row per active device, and a
 * horizontally scrollable strip of action pills. Each click handler is built by a helper and
 * wrapped in remember, so recomposing with the same keys reuses the same lambda. Device and reveal
 * actions receive the runner. Link revoke and delete receive the shared confirm state instead,
 * matching the confirmation step described in the KDoc.
 */
package com.dortarel.edumanage.ui.screens.evaluator

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.LinkOff
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material.icons.rounded.Smartphone
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.data.network.EvaActionResult
import com.dortarel.edumanage.data.network.EvaLink
import com.dortarel.edumanage.ui.native_.NativeChip
import com.dortarel.edumanage.ui.native_.NativePalette
import com.dortarel.edumanage.ui.screens.frDate
import com.dortarel.edumanage.ui.native_.nativeRelativeTime

/**
 * Corps d'une carte de lien d'accès. Appareils actifs avec action de
 * révocation, barre de progression (usage / capacité) et pastilles d'actions :
 * réafficher le jeton (si récupérable), +1 / −1 appareil, révoquer,
 * supprimer (lien inactif). Révoquer et supprimer passent par une
 * demande de confirmation.
 */
@Composable
internal fun ColumnScope.LinkCardContent(
    link: EvaLink,
    runner: Runner,
    onSecret: (EvaActionResult) -> Unit,
    confirm: MutableState<Pair<EvaLink, String>?>,
) {
    // The header column takes weight 1f, so long names and team labels shrink while the status
    // chip keeps its full width at the end of the row.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                link.name,
                color = NativePalette.text,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                "${link.teamName} · jusqu’au ${frDate(link.expiresAt)}",
                color = NativePalette.muted,
                fontSize = 12.sp,
            )
        }
        NativeChip(
            text = if (link.usable) "Actif" else "Inactif",
            color = if (link.usable) NativePalette.green else NativePalette.muted,
        )
    }
    // Usage and capacity are passed through unchanged; for example, 2 devices of 5 gives a bar
    // with the same 2/5 ratio shown in the text below.
    ProgressBar(link.deviceCount, link.maxDevices, NativePalette.cyan)
    Text(
        "${link.deviceCount} / ${link.maxDevices} appareil(s) utilisé(s)",
        color = NativePalette.muted,
        fontSize = 12.sp,
    )

    // Only devices flagged active get a row. If none are active, nothing is drawn between the
    // count and the action strip.
    link.devices.filter { it.active }.forEach { device ->
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Rounded.Smartphone,
                null,
                modifier = Modifier.size(18.dp),
                tint = NativePalette.muted,
            )
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    device.label,
                    color = NativePalette.text,
                    fontSize = 13.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // A relative time is preferred; if nativeRelativeTime returns a blank string, the
                // absolute dateLabel of the same timestamp is used instead. A null lastUsedAt
                // shows "Jamais utilisé".
                Text(
                    if (device.lastUsedAt != null) {
                        "Utilisé ${
                        nativeRelativeTime(device.lastUsedAt).ifBlank {
                            frDate(
                                device.lastUsedAt
                            )
                        }
                        }"
                    } else {
                        "Jamais utilisé"
                    },
                    color = NativePalette.muted,
                    fontSize = 11.sp,
                )
            }
            // Per-device revocation is offered only while the link is usable. Inactive links still
            // list their active devices, but without a button.
            if (link.usable) {
                // Keyed on runner, link and device, so a fresh link or device snapshot rebuilds
                // the handler rather than keeping stale values.
                val revoke = remember(runner, link, device) {
                    LinkDeviceAction(runner, link, device)
                }
                TextButton(onClick = revoke) {
                    Text("Révoquer", color = NativePalette.pink, fontSize = 11.sp)
                }
            }
        }
    }

    // Horizontal scrolling keeps up to four pills on one line on narrow screens instead of
    // wrapping them.
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        if (link.usable) {
            // Le jeton ne peut être réaffiché que si le lien est récupérable.
            if (link.recoverable) {
                // onSecret is part of the keys because the action is built with it; a new callback
                // yields a new handler.
                val show = remember(runner, link, onSecret) {
                    LinkShowAction(runner, link, onSecret)
                }
                Pill("Réafficher", Icons.Rounded.Visibility, NativePalette.cyan, onClick = show)
            }
            val addOne = remember(runner, link) { LinkLimitIncreaseAction(runner, link) }
            Pill("+1 appareil", Icons.Rounded.Add, NativePalette.blue, onClick = addOne)
            // "−1" appears only when capacity exceeds both 1 and current use. For example, max 3
            // with 2 used shows it, 2 with 2 used hides it, and 1 with 0 used hides it because
            // maxOf(1, 0) is 1.
            if (link.maxDevices > maxOf(1, link.deviceCount)) {
                val removeOne = remember(runner, link) { LinkLimitDecreaseAction(runner, link) }
                Pill(
                    "−1 appareil",
                    Icons.Rounded.Remove,
                    NativePalette.blue,
                    onClick = removeOne
                )
            }
            // Keyed on link alone, since this handler is built from the link and the confirm state
            // without the runner.
            val revoke = remember(link) { RevokeLinkConfirm(link, confirm) }
            Pill("Révoquer", Icons.Rounded.LinkOff, NativePalette.pink, onClick = revoke)
        } else {
            // Inactive links offer deletion as their only action.
            val delete = remember(link) { DeleteLinkConfirm(link, confirm) }
            Pill("Supprimer", Icons.Rounded.DeleteOutline, NativePalette.pink, onClick = delete)
        }
    }
}
