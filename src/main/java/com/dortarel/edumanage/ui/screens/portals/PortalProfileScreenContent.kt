/*
 * Renders the portal profile as the body of a column. It shows an error notice with a retry action
 * and a loading placeholder until a response exists. After that it shows either the student's
 * photo, completeness summary, edit form, correction requests and read-only sections, or the
 * guardian's account card. All UI state lives in MutableState objects owned by the caller, and
 * network calls run in the given scope, writing results into dataState and noticeState. The screen
 * itself reads response, not dataState, and bumping reloadState is how it asks for a refetch.
 */
package com.dortarel.edumanage.ui.screens.portals

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.School
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.ui.native_.NativeCard
import com.dortarel.edumanage.ui.native_.NativeFormSection
import com.dortarel.edumanage.ui.native_.NativeListRow
import com.dortarel.edumanage.ui.native_.NativeLoading
import com.dortarel.edumanage.ui.native_.NativeLogoutButton
import com.dortarel.edumanage.ui.native_.NativeNotice
import com.dortarel.edumanage.ui.native_.NativePalette
import com.dortarel.edumanage.ui.native_.NativeSettingsGroup
import com.dortarel.edumanage.ui.native_.NativeTitle
import kotlinx.coroutines.launch

/**
 * Implements the composable function type taking the ColumnScope (an extension type cannot be a
 * supertype), so column content draws it with `PortalProfileScreenContent(...)(this)`.
 */
internal class PortalProfileScreenContent(
    private val response: com.dortarel.edumanage.data.network.PortalProfileResponse?,
    private val coroutineScope: kotlinx.coroutines.CoroutineScope,
    private val api: EduApiClient,
    private val errorState: MutableState<String?>,
    private val reloadState: MutableState<Int>,
    private val uploadingState: MutableState<Boolean>,
    private val dataState: MutableState<com.dortarel.edumanage.data.network.PortalProfileResponse?>,
    private val noticeState: MutableState<Pair<String, Boolean>?>,
    private val editingState: MutableState<Boolean>,
    private val savingState: MutableState<Boolean>,
    private val onOpenModule: (String) -> Unit,
    private val confirmLogoutState: MutableState<Boolean>
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(column: ColumnScope) {
        with(column) {
            val errorMessage = errorState.value
            // Retrying only increments reloadState; the refetch itself happens wherever that
            // counter is observed.
            if (errorMessage != null) NativeNotice(
                errorMessage, accent = true, onAction = { reloadState.value = reloadState.value + 1 }
            )
            val data = response
            if (data == null) {
                // The skeleton is suppressed when an error notice is already showing. The return
                // skips everything below, including settings and logout.
                if (errorMessage == null) NativeLoading(rows = 4)
                return@with
            }
            val student = data.eleve
            val guardian = data.parent
            if (student != null) {
                val photoUploading = uploadingState.value
                // The uploading flag is raised before launching and reset after runCatching, so it
                // clears on both success and failure. A success swaps in the returned profile and
                // posts its message as a positive notice.
                StudentPhotoCard(
                    profile = student,
                    editable = data.canEdit,
                    uploading = photoUploading,
                    onPhotoPicked = { reason, image ->
                        uploadingState.value = true
                        coroutineScope.launch {
                            runCatching { api.uploadPortalPhoto(image, reason) }
                                .onSuccess {
                                    dataState.value = it
                                    noticeState.value = it.notice to false
                                }
                                .onFailure { noticeState.value = (it.message ?: "Envoi impossible") to true }
                            uploadingState.value = false
                        }
                    }
                )
                // Completeness: the ID number only counts where the school supports it
                val fieldValues = listOf(
                    student.dateNaissance,
                    student.lieuNaissance,
                    student.telephone,
                    student.adresse,
                    student.nomPere,
                    student.nomMere,
                ) + listOfNotNull(student.numeroId.takeIf { student.numeroIdSupported } ?: if (student.numeroIdSupported) "" else null) +
                    listOf(if (student.hasPhoto) "x" else "") +
                    student.extra.filter { it.key != "email_eleve" && it.key != "lien_tuteur" }.map { it.value }
                // Counts non-blank values among the six fixed fields, the ID entry, the photo
                // marker and the extras other than email_eleve and lien_tuteur. A supported but
                // null ID counts as blank, and an unsupported ID is dropped. Example: six fixed
                // fields filled, ID supported but empty, no photo and two extras with one filled
                // gives total 10, done 7 and fraction 0.7.
                val done = fieldValues.count { it.isNotBlank() }
                val total = fieldValues.size
                // Dividing by a Float forces fractional division. The photo marker always adds one
                // entry, so total is at least 1 anyway. The bar animates to each new fraction over
                // 900 ms.
                val fraction by animateFloatAsState(done / total.coerceAtLeast(1).toFloat(), animationSpec = tween(900), label = "fiche")
                // The green accent appears only when every counted field is filled.
                NativeCard(accent = if (done == total) NativePalette.green else NativePalette.blue) {
                    ProfileSummaryContent(done, total, fraction, data, editingState)
                }
                // The form needs both edit mode and the server's canEdit flag, so a stale edit
                // flag cannot reopen it after permission is lost.
                if (editingState.value && data.canEdit) {
                    ProfileForm(
                        profile = student,
                        busy = savingState.value,
                        locked = data.lockedFields.toSet()
                    ) { values, extra, reason ->
                        savingState.value = true
                        coroutineScope.launch {
                            runCatching { api.updatePortalProfile(values, extra, reason) }
                                .onSuccess {
                                    // A successful save replaces the profile with the server's
                                    // copy and leaves edit mode. savingState is reset after either
                                    // outcome.
                                    dataState.value = it; editingState.value = false
                                    noticeState.value = it.notice to false
                                }
                                .onFailure { noticeState.value = (it.message ?: "Enregistrement impossible") to true }
                            savingState.value = false
                        }
                    }
                }
                // Shows the latest message from any of the three actions, with its Boolean
                // choosing the accent (true for a failure).
                noticeState.value?.let { setNotice -> NativeNotice(setNotice.first, accent = setNotice.second) }
                if (data.canEdit) {
                    // Unlike upload and save, a correction response does not replace dataState.
                    // Success instead bumps reloadState to refetch, and both outcomes are reported
                    // to CorrectionsCard through onResult.
                    CorrectionsCard(data) { field, value, reason, onResult ->
                        coroutineScope.launch { sendPortalCorrectionRequest(api, field, value, reason, onResult, noticeState, reloadState) }
                    }
                }
                // With duplicate keys, associate keeps the last value.
                val extra = student.extra.associate { it.key to it.value }
                NativeFormSection("Identification") { PortalIdentityRows(student, extra) }
                NativeFormSection("Informations personnelles") { PortalPersonalRows(student) }
                NativeFormSection("Parents et tuteur") { PortalParentRows(student, extra) }
                // The section appears only when at least one of its keys is present in the extras.
                if ("groupe_sanguin" in extra || "email_eleve" in extra || "telephone_eleve" in extra) {
                    NativeFormSection("Contacts et santé") { ContactsHealthContent(extra) }
                }
            } else if (guardian != null) {
                // The guardian card is used only when the response has no student.
                NativeCard {
                    Text(guardian.nom, Modifier.padding(16.dp), fontSize = 17.sp, color = NativePalette.text)
                }
                NativeFormSection("Mon compte") { ParentAccountSectionContent(guardian) }
            }
            // The children list renders after either branch but requires the parent role. Each
            // subtitle joins the non-blank class and matricule, giving an empty subtitle when both
            // are blank.
            if (data.children.isNotEmpty() && data.role == "parent") {
                NativeTitle("Mes enfants", count = data.children.size.toString())
                data.children.forEach { child ->
                    NativeListRow(
                        title = child.nomComplet,
                        subtitle = listOf(child.classe, child.matricule).filter { it.isNotBlank() }.joinToString(" · "),
                        icon = Icons.Rounded.School
                    )
                }
            }
            // Settings and logout always render once a response is present.
            NativeTitle("Paramètres")
            NativeSettingsGroup {
                SettingsContent(onOpenModule)
            }
            // The logout button only raises the confirmation flag; the logout itself is handled
            // elsewhere.
            NativeLogoutButton { confirmLogoutState.value = true }
        }
    }
}
