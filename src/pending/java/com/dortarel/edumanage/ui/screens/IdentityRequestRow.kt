/*
 * Renders the body of one identity change request card: a selection checkbox, the subject header,
 * a metadata line and the request label, then either the proposed photo or an old-to-new value
 * comparison, and finally the motif and an optional note. The caller supplies `checked`, so the
 * box reflects `selected` only as far as the caller derives it. Toggling the box mutates the
 * shared `selected` list of request ids. `state` holds the current list filter, which decides
 * whether selection is offered. The photo is fetched through Coil using the JWT token stored in
 * `prefs`.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import coil3.network.NetworkHeaders
import coil3.network.httpHeaders
import coil3.request.ImageRequest
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.IdentityRequest
import com.dortarel.edumanage.data.prefs.AppPreferences
import com.dortarel.edumanage.ui.native_.NativePalette

// Card content for one identity change request; the checkbox is only shown while the list is "pending".
private class IdentityRequestRow(
    private val checked: Boolean,
    private val request: IdentityRequest,
    private val state: MutableState<String>,
    private val selected: SnapshotStateList<Int>,
    private val api: EduApiClient,
    private val prefs: AppPreferences,
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Only the exact string "pending" shows the checkbox; any other filter value renders
            // the row without it.
            if (state.value == "pending") {
                // A tick adds `request.id` to the shared list and an untick removes it, so a batch
                // action can read every chosen id from `selected`.
                Checkbox(
                    checked = checked,
                    onCheckedChange = { c -> if (c) selected.add(request.id) else selected.remove(request.id) },
                )
            }
            // weight(1f) gives the text column all the row width left after the checkbox.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // When the subject name is blank the id is shown instead, on a single ellipsized
                // line.
                Text(
                    text = request.subjectName.ifBlank { request.subjectId }, fontWeight = FontWeight.Bold,
                    color = NativePalette.text, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // A `subjectType` of "enseignant" prints "Enseignant" and every other value prints
                // "Élève". `createdAt` keeps only its first 16 characters, which is the date plus
                // hours and minutes for an ISO-style timestamp. A `source` of "application" prints
                // "l'application" and every other value prints "le portail".
                Text(
                    "${if (request.subjectType == "enseignant") "Enseignant" else "Élève"} ${request.subjectId} · ${request.createdAt.take(16)} · via ${if (request.source == "application") "l'application" else "le portail"}",
                    fontSize = 11.sp, color = NativePalette.muted,
                )
                Text(
                    text = request.label, fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold, color = NativePalette.ink(NativePalette.blue),
                )
                // Photo requests show an image, and every other field shows a textual before/after
                // pair.
                if (request.field == "photo") {
                    if (request.hasPhoto) {
                        // The image URL passes the request id as the `photo` query parameter. The
                        // Authorization header sends "Bearer " followed by the token, or by
                        // nothing when `jwtToken` is null. The picture is cropped into a 90×110 dp
                        // rounded box.
                        AsyncImage(
                            model = ImageRequest.Builder(LocalContext.current)
                                .data("${api.apiRoot()}/identity/requests.php?photo=${request.id}")
                                .httpHeaders(NetworkHeaders.Builder().set("Authorization", "Bearer ${prefs.jwtToken ?: ""}").build())
                                .build(),
                            contentDescription = "Photo proposée",
                            contentScale = ContentScale.Crop,
                            modifier = Modifier
                                .size(width = 90.dp, height = 110.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .background(NativePalette.field),
                        )
                    } else Text("Nouvelle photo", fontSize = 13.sp, color = NativePalette.text)
                } else {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // A blank old value reads "(vide)" and is struck through. weight with fill
                        // = false lets the old and new texts shrink to share the width without
                        // stretching when they are short.
                        Text(
                            request.oldValue.ifBlank { "(vide)" }, fontSize = 13.sp,
                            color = NativePalette.pink, textDecoration = TextDecoration.LineThrough,
                            maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false),
                        )
                        // The arrow has a null content description, so accessibility services
                        // treat it as decorative.
                        Icon(
                            Icons.AutoMirrored.Rounded.ArrowForward, null,
                            Modifier.size(14.dp), tint = NativePalette.muted,
                        )
                        // The new value is printed as-is, with no placeholder when it is blank.
                        Text(
                            request.newValue, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                            color = NativePalette.ink(NativePalette.green), maxLines = 2,
                            overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false),
                        )
                    }
                }
                // The motif is always shown inside French guillemets, even when it is empty.
                Text("« ${request.motif} »", fontSize = 12.5.sp, color = NativePalette.text)
                if (request.note.isNotBlank()) {
                    Text("Note : ${request.note}", fontSize = 11.5.sp, color = NativePalette.muted)
                }
            }
        }
    }
}
