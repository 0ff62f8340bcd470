/*
 * Shows a student's identity card (avatar, name, matricule, class and year) and, when editable,
 * lets the student send a new photo from the camera or the gallery. Both sources report to the
 * same onPhotoPicked callback with the trimmed change reason and the image, and any error from
 * either goes into local photoError, shown under the card. If the profile already has a photo,
 * picking a source only records it and opens a reason dialog, and the source opens after a reason
 * of 10 trimmed characters is confirmed. With no photo yet, the source opens at once and the
 * reason sent is whatever changeReason holds, normally empty.
 */
package com.dortarel.edumanage.ui.screens.portals

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PhotoCamera
import androidx.compose.material.icons.rounded.PhotoLibrary
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.data.network.PortalStudentProfile
import com.dortarel.edumanage.ui.media.PickedImage
import com.dortarel.edumanage.ui.media.rememberCameraCapture
import com.dortarel.edumanage.ui.media.rememberImagePicker
import com.dortarel.edumanage.ui.native_.NativeAvatar
import com.dortarel.edumanage.ui.native_.NativeNotice
import com.dortarel.edumanage.ui.native_.NativePalette

/**
 * editable shows the camera badge and the two source buttons, uploading disables those buttons and
 * swaps in progress indicators, and the upload itself belongs to the caller through onPhotoPicked.
 */
@Composable fun StudentPhotoCard(profile: PortalStudentProfile, editable: Boolean, uploading: Boolean, onPhotoPicked: (String, PickedImage) -> Unit) {
    var showReasonDialog by remember { mutableStateOf(false) }
    // Kept after the dialog is closed or cancelled, so reopening it shows the earlier text and a
    // later pick still sends it.
    var changeReason by remember { mutableStateOf("") }
    var photoError by remember { mutableStateOf<String?>(null) }
    // Source retenue (appareil photo ou galerie) pendant la saisie du motif.
    var useCamera by remember { mutableStateOf(true) }

    // The callback reads changeReason when the pick finishes, not when the picker is remembered,
    // so a reason confirmed in the dialog is the one passed on.
    val picker = rememberImagePicker(
        onPicked = { onPhotoPicked(changeReason.trim(), it) },
        onError = { photoError = it },
    )
    // Works like the picker: same reason, same error state, same onPhotoPicked target.
    val camera = rememberCameraCapture(
        onCaptured = { onPhotoPicked(changeReason.trim(), it) },
        onError = { photoError = it },
    )

    // Clears the last error before each attempt and stores the source, because the dialog's
    // confirm button reads useCamera to know which one to open.
    fun chooseSource(fromCamera: Boolean) {
        photoError = null
        useCamera = fromCamera
        // Remplacement : motif obligatoire avant de choisir la nouvelle photo.
        if (profile.hasPhoto) showReasonDialog = true
        else if (fromCamera) camera() else picker()
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(
                Brush.linearGradient(
                    listOf(Color(0xFF0B1F4D), Color(0xFF1D4ED8), Color(0xFF0EA5E9))
                )
            )
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box {
                Box(
                    modifier = Modifier
                        .size(84.dp)
                        .clip(CircleShape)
                        .background(Brush.sweepGradient(listOf(Color(0xFF93C5FD), Color.White, Color(0xFF93C5FD))))
                        .padding(3.dp),
                ) {
                    // A blank photoUrl is passed as null, not as an empty string.
                    NativeAvatar(profile.nomComplet, profile.photoUrl.takeIf { it.isNotBlank() }, size = 78.dp, onDark = true)
                }
                // The small round badge at the avatar's bottom-right shows only for editable
                // profiles.
                if (editable) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .size(26.dp)
                            .clip(CircleShape)
                            .background(NativePalette.blue),
                        contentAlignment = Alignment.Center,
                    ) {
                        // While uploading, the badge shows a spinner instead of the camera icon.
                        if (uploading) CircularProgressIndicator(Modifier.size(14.dp), color = Color.White, strokeWidth = 2.dp)
                        else Icon(Icons.Rounded.PhotoCamera, contentDescription = null, tint = Color.White, modifier = Modifier.size(15.dp))
                    }
                }
            }
            Column(modifier = Modifier.weight(1f)) {
                Text(profile.nomComplet, color = Color.White, fontWeight = FontWeight.ExtraBold, fontSize = 18.sp)
                Text("Matricule ${profile.matricule}", color = Color.White.copy(alpha = 0.85f), fontSize = 13.sp)
                // Drops blank parts before joining, so classe "6e A" with a blank annee gives "6e
                // A" with no dangling separator, and both blank gives empty text.
                Text(listOf(profile.classe, profile.annee).filter { it.isNotBlank() }.joinToString(" · "), color = Color.White.copy(alpha = 0.85f), fontSize = 13.sp)
            }
        }
        // The photo guidance appears only while the profile has no photo.
        if (!profile.hasPhoto) {
            Text("Ajoutez une photo d'identité récente : visage de face, fond clair, sans lunettes de soleil.", color = Color.White.copy(alpha = 0.85f), fontSize = 12.sp)
        }
        if (editable) {
            // Deux modes de depot : appareil photo (capture) ou galerie (selecteur).
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each Triple is label, icon and fromCamera. The camera tile gets a brighter
                // background (alpha 0.22 against 0.12), and both tiles stop responding to clicks
                // during an upload.
                listOf(
                    Triple("Prendre une photo", Icons.Rounded.PhotoCamera, true),
                    Triple("Galerie", Icons.Rounded.PhotoLibrary, false),
                ).forEach { (label, icon, fromCamera) ->
                    Row(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(14.dp))
                            .background(Color.White.copy(alpha = if (fromCamera) 0.22f else 0.12f))
                            .clickable(enabled = !uploading) { chooseSource(fromCamera) }
                            .padding(vertical = 11.dp),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(icon, contentDescription = null, tint = Color.White, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(6.dp))
                        Text(label, color = Color.White, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                    }
                }
            }
        }
        // A full-width bar under the buttons that mirrors the badge spinner for the whole upload.
        if (uploading) LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = Color.White, trackColor = Color.White.copy(alpha = 0.25f))
    }
    // Shown outside the gradient card, and cleared by the next chooseSource call.
    photoError?.let { NativeNotice(it, true) }

    // Reached only through chooseSource when profile.hasPhoto is true.
    if (showReasonDialog) {
        AlertDialog(
            onDismissRequest = { showReasonDialog = false },
            title = { Text("Motif du changement de photo") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        "Votre photo figure sur votre carte et vos documents. La direction est informée du motif.",
                        fontSize = 13.sp,
                        color = NativePalette.muted,
                    )
                    // A chip sets the whole reason to its preset text and counts as selected only
                    // on an exact match, so any edit in the field below clears the selection. Each
                    // preset is over 10 characters, so one tap is enough to enable confirm.
                    listOf("Photo floue ou sombre", "Photo trop ancienne", "Photo non conforme (cadrage, fond)").forEach { reason ->
                        FilterChip(
                            selected = changeReason == reason,
                            onClick = { changeReason = reason },
                            label = { Text(reason, maxLines = 2) },
                        )
                    }
                    // Input is cut at 300 characters. The error state shows only for non-blank
                    // text under 10 trimmed characters, for example "  floue  " trims to 6, which
                    // marks the field red and keeps confirm disabled.
                    OutlinedTextField(
                        value = changeReason,
                        onValueChange = { changeReason = it.take(300) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Précisez le motif") },
                        supportingText = { Text("10 caractères minimum") },
                        isError = changeReason.isNotBlank() && changeReason.trim().length < 10,
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        showReasonDialog = false
                        if (useCamera) camera() else picker()
                    },
                    enabled = changeReason.trim().length >= 10,
                ) { Text("Confirmer le remplacement") }
            },
            dismissButton = { TextButton(onClick = { showReasonDialog = false }) { Text("Annuler") } },
        )
    }

}
