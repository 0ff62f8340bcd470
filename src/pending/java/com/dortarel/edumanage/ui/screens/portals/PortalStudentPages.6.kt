/*
 * Builds two pieces of the student portal: a card for viewing, replacing or deleting the student's
 * photo, and a row of tiles showing which results are published. StudentPhotoCard keeps its dialog
 * flags, caption and dialog error in rememberSaveable state, so they survive recreation. It leaves
 * camera, gallery, upload and delete work to the caller's callbacks. Both buttons go through
 * startPhotoFlow, which either opens ReplacePhotoDialog or calls the picker callback directly.
 * Deletion needs a second confirmation through an AlertDialog. PublicationStatus turns three flags
 * from the verification response into equal-width tiles.
 */
package com.dortarel.edumanage.ui.screens.portals

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.EmojiEvents
import androidx.compose.material.icons.rounded.Grade
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.PhotoCamera
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.data.network.PortalStudentProfile
import com.dortarel.edumanage.data.network.PortalVerificationResponse
import com.dortarel.edumanage.ui.media.PickedImage
import com.dortarel.edumanage.ui.native_.NativePalette

/**
 * Shows the current photo and its actions; uploading disables every action button, and error is
 * the caller's message shown inside the card.
 */
@Composable
internal fun StudentPhotoCard(
    profile: PortalStudentProfile,
    titulaireView: Boolean,
    uploading: Boolean,
    error: String?,
    onCamera: () -> Unit,
    onGallery: () -> Unit,
    onUpload: (String, PickedImage) -> Unit,
    onDelete: () -> Unit,
) {
    // Separate saveable flags let the confirm-delete alert and the replace dialog each open on
    // their own.
    val deleteConfirm = rememberSaveable { mutableStateOf(false) }
    val photoDialogOpen = rememberSaveable { mutableStateOf(false) }
    // The caption is kept here and not in the dialog, so it is read and cleared in onPick below.
    val caption = rememberSaveable { mutableStateOf("") }
    // This is only ever set to null in the shown code, then passed to the dialog; it is separate
    // from the caller's error parameter.
    val photoError = rememberSaveable { mutableStateOf<String?>(null) }
    val takeFromCamera = rememberSaveable { mutableStateOf(false) }

    // An existing photo is only replaced after confirmation in the dialog.
    fun startPhotoFlow(fromCamera: Boolean) {
        // Clears any earlier dialog error so each new attempt starts without a stale message.
        photoError.value = null
        // Records the chosen source before the dialog opens, because the dialog reads it through
        // taken.
        takeFromCamera.value = fromCamera
        // With no photo yet, the dialog is skipped and the picker callback runs at once, for
        // example onGallery for the Galerie button.
        if (profile.hasPhoto) photoDialogOpen.value = true
        else if (fromCamera) onCamera() else onGallery()
    }

    // Composed on every pass; the open flag decides whether it shows.
    ReplacePhotoDialog(
        open = photoDialogOpen.value,
        caption = caption.value,
        taken = takeFromCamera.value,
        error = photoError.value,
        uploading = uploading,
        onCancel = { photoDialogOpen.value = false },
        onCaptionChange = { caption.value = it },
        onPick = { img ->
            onUpload(caption.value.trim(), img)
            caption.value = ""
        }
    )

    // A titulaire sees the neutral title, while the student sees the possessive one.
    ProfileCard(title = if (titulaireView) "Photo" else "Votre photo", icon = Icons.Rounded.PhotoCamera) {
        Text(
            "Cette photo figure sur vos fiches et documents.",
            color = NativePalette.muted,
            fontSize = 12.sp
        )
        StudentPhotoDisplay(profile = profile, size = 96.dp, subtitle = null, compact = true)
        // The text placeholder appears only in the titulaire view; the student view shows just the
        // photo display.
        if (titulaireView && !profile.hasPhoto) {
            Text(
                "Photo non disponible.",
                color = NativePalette.muted,
                fontSize = 12.sp
            )
        }
        if (error != null) {
            Text(error, color = NativePalette.error)
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Both buttons share weight 1f, so they split the row equally.
            Button(
                onClick = { startPhotoFlow(true) },
                enabled = !uploading,
                colors = ButtonDefaults.buttonColors(containerColor = NativePalette.themePrimary),
                modifier = Modifier.weight(1f)
            ) { Text("Caméra") }
            OutlinedButton(
                onClick = { startPhotoFlow(false) },
                enabled = !uploading,
                modifier = Modifier.weight(1f)
            ) { Text("Galerie", maxLines = 1) }
        }
        // Delete is offered only when a photo exists, since there is nothing to remove otherwise.
        if (profile.hasPhoto) {
            OutlinedButton(
                onClick = { deleteConfirm.value = true },
                enabled = !uploading,
                colors = ButtonDefaults.outlinedButtonColors(contentColor = NativePalette.error),
                modifier = Modifier.fillMaxWidth()
            ) { Text("Supprimer la photo") }
        }
    }

    // Confirm clears the flag before calling onDelete, so the alert closes whatever the callback
    // does.
    if (deleteConfirm.value) {
        AlertDialog(
            onDismissRequest = { deleteConfirm.value = false },
            confirmButton = {
                TextButton(onClick = {
                    deleteConfirm.value = false
                    onDelete()
                }) { Text("Supprimer", color = NativePalette.error) }
            },
            dismissButton = {
                TextButton(onClick = { deleteConfirm.value = false }) { Text("Annuler") }
            },
            title = { Text("Supprimer la photo ?") },
            text = { Text("Cette photo sera retirée. Vous pourrez en ajouter une autre.") }
        )
    }
}
