/*
 * "Mes attributions" (portal_personnel/attributions.php): the teacher's rights and courses in a
 * room, the edit dialog of one course (hours, maximum with its preview, release), and the offered
 * courses he picks and activates. Every action posts through teacherAttributionAction and the
 * reply replaces the whole state; the server's message shows as a toast.
 */
package com.dortarel.edumanage.ui.screens.portals

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.TaCourse
import com.dortarel.edumanage.data.network.TeacherAttributions
import com.dortarel.edumanage.data.network.teacherAttributionAction
import com.dortarel.edumanage.data.network.teacherAttributions
import com.dortarel.edumanage.data.network.userFacingMessage
import com.dortarel.edumanage.ui.native_.NativeCard
import com.dortarel.edumanage.ui.native_.NativeListRow
import com.dortarel.edumanage.ui.native_.NativeLoading
import com.dortarel.edumanage.ui.native_.NativeNotice
import com.dortarel.edumanage.ui.native_.NativePage
import com.dortarel.edumanage.ui.native_.NativeSegments
import com.dortarel.edumanage.ui.native_.NativeTitle
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.compose.getKoin

// Origin of an offered course: the official programme, or a course the school added.
internal fun sourceLabel(source: String) = if (source == "programme") "Programme" else "École"

/**
 * Shows the attributions screen. The load effect fetches the room's state, and act sends each
 * action and replaces data with the server's reply.
 */
@Composable
fun TeacherAttributionsScreen(onBack: () -> Unit) {
    val koin = getKoin()
    val api: EduApiClient = remember { koin.get() }
    val scope = rememberCoroutineScope()
    var data by remember { mutableStateOf<TeacherAttributions?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // The first load sends an empty room. Tapping a room segment stores its code and reloads.
    var room by remember { mutableStateOf("") }
    // Maps each selected offered course's key to an Int. The whole map is posted with "claim".
    val selectedState = remember { mutableStateOf(mapOf<String, Int>()) }
    // True while an act request is running. It disables the claim, preview and dialog buttons.
    val busyState = remember { mutableStateOf(false) }
    // Holds a message and whether it is an error. It clears itself 4 seconds after being set.
    val toastState = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    // Non-null while the edit dialog of that course is open.
    var editing by remember { mutableStateOf<TaCourse?>(null) }
    // True while the claim confirmation dialog is open.
    var claiming by remember { mutableStateOf(false) }

    // A successful load replaces data, clears the error and empties the selection. A failure keeps
    // the previous data and only sets the error.
    LaunchedEffect(room) {
        api.teacherAttributions(room)
            .onSuccess { data = it; error = null; selectedState.value = emptyMap() }
            .onFailure { error = it.userFacingMessage() }
    }
    // A new toast value restarts the effect and its 4-second timer. Clearing it to null ends the
    // cycle.
    LaunchedEffect(toastState.value) { if (toastState.value != null) { delay(4000); toastState.value = null } }

    // Prefers the server's current room code over the local one. done runs only on success, so a
    // dialog closed by it stays open after a failure.
    fun act(action: String, fields: Map<String, Any?>, done: () -> Unit = {}) {
        busyState.value = true
        scope.launch {
            api.teacherAttributionAction(data?.room?.code ?: room, action, fields)
                .onSuccess {
                    data = it
                    selectedState.value = emptyMap()
                    // The server's message shows as a non-error toast only when it is non-blank.
                    if (it.message.isNotBlank()) toastState.value = it.message to false
                    done()
                }
                .onFailure { toastState.value = it.userFacingMessage() to true }
            // Runs after either outcome, once the request returns.
            busyState.value = false
        }
    }

    val d = data
    NativePage("Mes attributions", onBack, subtitle = d?.year?.takeIf { it.isNotBlank() }) {
        AnimatedVisibility(toastState.value != null) { TeacherAttributionsToastNotice(toastState)(this) }
        error?.let { NativeNotice(it, true) }
        // Without data, the screen shows the error or the loader and nothing else.
        if (d == null) {
            if (error == null) NativeLoading(3)
            return@NativePage
        }
        // The room switcher appears only with two or more rooms. indexOfFirst gives -1 when the
        // current room is not among them.
        if (d.rooms.size > 1) {
            NativeSegments(d.rooms.map { it.name }, d.rooms.indexOfFirst { it.code == d.room?.code }) { room = d.rooms[it].code }
        }
        // Only the permission names whose value is true are passed on.
        d.room?.let { rm -> NativeCard { TeacherAttributionsRoomInfo(d.permissions.filterValues { it }.keys.toList(), rm)(this) } }
        // The server's page message is hidden while a toast is showing, so the two never stack.
        if (toastState.value == null && d.message.isNotBlank()) NativeNotice(d.message)
        if (d.courses.isNotEmpty()) {
            NativeTitle("Mes cours", d.courses.size.toString())
            NativeCard {
                // Only editable courses open the edit dialog. The others are plain rows.
                d.courses.forEach { c ->
                    NativeListRow(c.name, subtitle = "max ${num(c.max)}" + (c.hours?.let { " · $it h" } ?: ""),
                        onClick = if (c.editable) ({ editing = c }) else null)
                }
            }
        }
        if (d.offered.isNotEmpty()) {
            NativeTitle("Cours proposés", d.offered.size.toString())
            d.offered.forEach { o ->
                NativeCard {
                    // A course is selectable only when it is neither active nor taken. The last
                    // argument is yourMax minus max, for example 20 − 10 = 10, or null without
                    // yourMax.
                    with(TeacherAttributionsCardContent(!o.active && !o.taken, o.key in selectedState.value, selectedState, o, d,
                        o.yourMax?.let { it - o.max })) { Content() }
                }
            }
            // The claim button appears once at least one course is selected and is disabled while
            // a request runs.
            if (selectedState.value.isNotEmpty()) {
                Button(onClick = { claiming = true }, enabled = !busyState.value) { TeacherAttributionsSubmitLabel(busyState, selectedState)(this) }
            }
        }
    }

    // Hours editing depends on hoursSupported and the maximum on "ponderer". Release is offered
    // only with "liberer", and a successful release closes the dialog.
    editing?.let { c ->
        EditCourseDialog(c, busyState.value, d?.hoursSupported == true, d?.can("ponderer") == true,
            onHours = { act("hours", mapOf("attribution" to c.id, "hours" to it)) },
            onPreview = { act("preview", mapOf("attribution" to c.id, "max" to it)) },
            onRelease = if (d?.can("liberer") == true) ({ act("release", mapOf("attribution" to c.id)) { editing = null } }) else null,
            onDismiss = { editing = null })
    }
    // A preview in the server's reply opens this confirmation. Dismissing it removes the preview
    // from a local copy without calling the server.
    d?.preview?.let { p ->
        AlertDialog(
            onDismissRequest = { data = d.copy(preview = null) },
            title = { Text("Maximum ${num(p.oldMax)} → ${num(p.newMax)}") },
            text = {
                Column {
                    Text("${p.totalNotes} note(s)")
                    // Each note shows its old value and its value after ponderation, or a dash
                    // when there is none.
                    p.notes.forEach { n -> Text("${n.periode} : ${num(n.note)} → ${n.nouvelle?.let(::num) ?: "—"}") }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    act("ponderate", mapOf("attribution" to p.attribution, "max" to p.newMax, "fingerprint" to p.fingerprint)) { editing = null }
                }, enabled = !busyState.value) { PonderationPreviewButtonLabel(busyState.value)(this) }
            },
            dismissButton = { TextButton(onClick = { data = d.copy(preview = null) }) { Text("Annuler") } },
        )
    }
    // Tapping outside is ignored while a request runs. The text lists the names of the selected
    // offered courses.
    if (claiming && d != null) {
        AlertDialog(
            onDismissRequest = { if (!busyState.value) claiming = false },
            title = { Text(d.room?.name.orEmpty()) },
            text = { Text(d.offered.filter { it.key in selectedState.value }.joinToString("\n") { it.name }) },
            confirmButton = {
                TextButton(onClick = { act("claim", mapOf("courses" to selectedState.value)) { claiming = false } },
                    enabled = !busyState.value) { ClaimDialogButtonLabel(busyState.value)(this) }
            },
            dismissButton = { TextButton(onClick = { claiming = false }, enabled = !busyState.value) { Text("Annuler") } },
        )
    }
}
