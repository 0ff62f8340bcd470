/*
 * Builds the teacher's student lookup. TeacherStudentsScreen loads an overview of the teacher's
 * rooms once, then reruns a search whenever the query or the selected room changes, and replaces
 * itself with TeacherStudentProfile when a row is tapped. All state lives in remembered Compose
 * variables, and `opened` decides which of the two views is drawn. Because of that, clearing
 * `opened` brings back the list with query, room and results unchanged. TeacherStudentProfile
 * fetches the profile by matricule and shows identity, per-course notes and family contacts in
 * that order, and InfoLine is a label/value row that draws nothing for blank values.
 */
package com.dortarel.edumanage.ui.screens.portals

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MeetingRoom
import androidx.compose.material.icons.rounded.PersonSearch
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.TsCourseNotes
import com.dortarel.edumanage.data.network.TsProfile
import com.dortarel.edumanage.data.network.TsResponse
import com.dortarel.edumanage.data.network.TsStudent
import com.dortarel.edumanage.data.network.teacherStudentProfile
import com.dortarel.edumanage.data.network.teacherStudents
import com.dortarel.edumanage.ui.native_.NativeAvatar
import com.dortarel.edumanage.ui.native_.NativeCard
import com.dortarel.edumanage.ui.native_.NativeLoading
import com.dortarel.edumanage.ui.native_.NativeNotice
import com.dortarel.edumanage.ui.native_.NativePage
import com.dortarel.edumanage.ui.native_.NativePalette
import com.dortarel.edumanage.ui.native_.NativeSearchField

import kotlin.math.floor

import kotlinx.coroutines.delay

import org.koin.compose.getKoin

/**
 * Écran « Mes élèves » de l'enseignant : recherche d'élèves dans ses classes
 * (nom ou matricule), accès direct à une classe, puis fiche élève avec les
 * notes de ses cours et les contacts de la famille.
 */
const val TEACHER_STUDENTS = "Mes élèves"

// Nombre simple : entier affiché sans décimale, note décimale en virgule.
internal fun fmt(v: Double?) =
    if (v == null) "—" else if (v == floor(v)) v.toLong().toString()
    else "${Math.rint(v * 100) / 100}".replace('.', ',')

@Composable
fun TeacherStudentsScreen(onBack: () -> Unit) {
    val koin = getKoin()
    // The client is resolved from Koin once and kept by remember, so recompositions reuse the same
    // instance.
    val client: EduApiClient = remember { koin.get() }
    // A null overview with a null error means the first load is still running, which is how the
    // loading branch below tells the states apart.
    var overview by remember { mutableStateOf<TsResponse?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var query by remember { mutableStateOf("") }
    var room by remember { mutableStateOf("") }
    // Null means no search is active and the initial prompt is shown. An empty list means a search
    // ran and found nothing, and the two are rendered differently.
    var results by remember { mutableStateOf<List<TsStudent>?>(null) }
    var searching by remember { mutableStateOf(false) }
    // A non-null value switches the whole screen to that student's profile.
    val openedState = remember { mutableStateOf<TsStudent?>(null) }
    var opened by openedState

    // Chargement unique de la vue d'ensemble (classes + message).
    LaunchedEffect(Unit) {
        // The no-argument call fills overview, whose rooms, year and message drive the subtitle,
        // the notice and the room chips. A failure without a message falls back to the fixed text.
        client.teacherStudents()
            .onSuccess { overview = it }
            .onFailure { error = it.message ?: "Liste indisponible pour le moment." }
    }

    // Recherche différée de 300 ms (nom/matricule) + filtre classe ; la classe
    // seule suffit à lancer la recherche.
    LaunchedEffect(query, room) {
        // A search needs at least two non-space characters or a selected room. For example, query
        // "a" with no room clears results and brings back the initial prompt without calling the
        // server.
        if (query.trim().length < 2 && room.isBlank()) {
            results = null
            searching = false
            return@LaunchedEffect
        }
        // The effect is keyed on query and room, so a new keystroke cancels this coroutine during
        // the delay and only input left alone for 300 ms reaches the server. A room-only search
        // starts at once.
        delay(if (query.isNotBlank()) 300L else 0L)
        searching = true
        // A one-character query is sent as empty so the room filter applies alone. For example,
        // query "a" with room "6A" lists the whole room.
        val q = if (query.trim().length >= 2) query else ""
        // Success clears any earlier error once the classes have loaded; before that the error is
        // theirs. On failure, results keep their previous value, so the last list stays visible
        // under the error notice.
        client.teacherStudents(q, room)
            .onSuccess { results = it.students; if (overview != null) error = null }
            .onFailure { error = it.message ?: "Recherche indisponible pour le moment." }
        searching = false
    }

    // Fiche élève : remplace l'écran de liste ; la recherche est conservée au retour.
    val openedStudent = opened
    // The remember calls above sit before this early return, so the list's state stays in
    // composition while the profile is shown, and closing it shows the same search.
    if (openedStudent != null) {
        TeacherStudentProfile(client, openedStudent) { opened = null }
        return
    }

    val data = overview
    // A non-blank year is folded into the subtitle. A missing or blank year, or an overview not
    // yet loaded, gives the plain "Vos classes".
    val subtitle = data?.year?.takeIf { it.isNotBlank() }?.let { "Année $it · vos classes" }
        ?: "Vos classes"

    NativePage(TEACHER_STUDENTS, onBack, subtitle = subtitle) {
        // Hero : trouver un élève dans VOS classes.
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp))
                .background(Brush.linearGradient(listOf(Color(0xFF0B1F4D), Color(0xFF1D4ED8), Color(0xFF0EA5E9))))
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Icon(Icons.Rounded.PersonSearch, null, Modifier.size(28.dp), Color.White)
            Text("Retrouver un élève", color = Color.White,
                fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
            Text("Tapez un nom ou un matricule, ou choisissez une de vos classes. " +
                    "Seuls les élèves de vos classes apparaissent.",
                color = Color.White.copy(alpha = 0.88f), fontSize = 12.sp, lineHeight = 17.sp)
        }

        // Recherche nom/matricule ; une saisie efface le filtre classe.
        NativeSearchField(query, { query = it; if (it.isNotBlank()) room = "" },
            "Nom, prénom ou matricule…")

        // Aucune classe attribuée : le message du serveur est affiché.
        if (data != null && data.message.isNotBlank() && data.rooms.isEmpty()) {
            // This notice only appears when the server sent a message and the room list is empty.
            NativeNotice(data.message)
        }

        // Accès par classe (défilement horizontal).
        val rooms = data?.rooms.orEmpty()
        // Without rooms no chip row is drawn, and search by name or matricule still works.
        if (rooms.isNotEmpty()) {
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                rooms.forEach { r ->
                    val active = room == r.name
                    Row(
                        Modifier.clip(RoundedCornerShape(14.dp))
                            .background(if (active) NativePalette.blue else NativePalette.surface)
                            .border(1.dp, if (active) NativePalette.blue else NativePalette.line,
                                RoundedCornerShape(14.dp))
                            .clickable(role = Role.Button) {
                                // Tapping the active chip clears the filter, and tapping another
                                // selects it. Either way the query is emptied, so the room alone
                                // drives the search effect.
                                room = if (active) "" else r.name
                                query = ""
                            }
                            .padding(horizontal = 12.dp, vertical = 9.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // A star marks rooms where r.titulaire is true, and other rooms get the
                        // room icon. The icon tint follows the active state like the chip
                        // background.
                        Icon(if (r.titulaire) Icons.Rounded.Star else Icons.Rounded.MeetingRoom,
                            null, Modifier.size(16.dp),
                            if (active) Color.White else NativePalette.blue)
                        Column {
                            Text(r.name, color = if (active) Color.White else NativePalette.text,
                                fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                            // The titulaire suffix is appended to the count line, e.g. "28
                            // élève(s) · titulaire".
                            Text("${r.effectif} élève(s)" +
                                    if (r.titulaire) " · titulaire" else "",
                                color = if (active) Color.White.copy(alpha = 0.85f)
                                        else NativePalette.muted, fontSize = 10.sp)
                        }
                    }
                }
            }
        }

        // États : erreur, chargement, résultats ou invitation à chercher.
        val e = error
        // The error notice is drawn above whichever state follows, so a failed search still shows
        // the previous results beneath it.
        if (e != null) {
            NativeNotice(e, true)
        }
        // The order of checks matters: the overview load comes first, then a first search, then
        // results, and the prompt only when no search is active.
        if (data == null && error == null) {
            NativeLoading(3, "Chargement de vos classes…")
        } else if (searching && results == null) {
            NativeLoading(2, "Recherche…")
        } else if (results != null) {
            // The null check in the branch condition makes this assertion hold.
            val students = results!!
            Text(if (students.isEmpty()) "Aucun élève trouvé dans vos classes."
                 else "${students.size} élève(s)",
                color = NativePalette.muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            if (students.isNotEmpty()) {
                NativeCard(padding = PaddingValues(12.dp, 4.dp)) {
                    // A divider goes between rows, and none is drawn after the last one.
                    StudentList(students, openedState)
                }
            }
        } else {
            // État initial, sans recherche ni classe choisie.
            NativeCard(stripe = NativePalette.blue) {
                // This is shown when results is null, meaning the query is shorter than two
                // characters and no room is selected.
                NoClassesMessage()
            }
        }
        Spacer(Modifier.height(8.dp))
    }
}

/**
 * Fiche élève : identité, informations, notes par matière et contacts de la famille.
 */
@Composable
private fun TeacherStudentProfile(client: EduApiClient, st: TsStudent, onBack: () -> Unit) {
    // Keyed on matricule, so opening a different student resets loaded and error instead of
    // showing the previous student's data.
    var loaded by remember(st.matricule) { mutableStateOf<TsResponse?>(null) }
    var error by remember(st.matricule) { mutableStateOf<String?>(null) }
    // Gestionnaire de liens pour les contacts de la famille.
    val uri = LocalUriHandler.current
    // The fetch reruns only when the matricule changes. A failure without a message uses the fixed
    // fallback text.
    LaunchedEffect(st.matricule) {
        client.teacherStudentProfile(st.matricule)
            .onSuccess { loaded = it }
            .onFailure { error = it.message ?: "Fiche indisponible." }
    }
    // The student part of the response. Identity fields below fall back to the list entry `st`
    // until this is available.
    val data = loaded?.student

    // Title and subtitle come from the list entry, so the header is complete before the profile
    // request returns.
    NativePage(st.name, onBack, subtitle = st.classe) {
        // En-tête identité.
        val principal = st.name
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp))
                .background(Brush.linearGradient(listOf(Color(0xFF0B1F4D), Color(0xFF1D4ED8), Color(0xFF0EA5E9))))
                .padding(horizontal = 16.dp, vertical = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // The fetched photo takes priority over the one from the list. A blank value becomes
            // null so the avatar gets no image.
            NativeAvatar(principal, (data?.photo ?: st.photo).takeIf { it.isNotBlank() },
                size = 84.dp, ring = true)
            Spacer(Modifier.height(4.dp))
            Text(principal, color = Color.White, fontSize = 19.sp,
                fontWeight = FontWeight.ExtraBold, maxLines = 2)
            // Classe · matricule.
            Text(listOf(st.classe, st.matricule).filter { it.isNotBlank() }.joinToString(" · "),
                color = Color.White.copy(alpha = 0.85f), fontSize = 12.sp)
            // The badge needs the loaded profile. It stays hidden while loading or when titulaire
            // is false.
            if (data?.titulaire == true) {
                Text("Vous êtes titulaire de cette classe",
                    Modifier.padding(top = 4.dp).clip(RoundedCornerShape(50))
                        .background(Color.White.copy(alpha = 0.18f)).padding(horizontal = 12.dp, vertical = 4.dp),
                    color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            }
        }

        val e = error
        if (e != null) {
            NativeNotice(e, true)
        }
        // While loading, only the header and spinner are drawn, and return@NativePage skips the
        // rest of the page content.
        if (loaded == null && error == null) {
            NativeLoading(3, "Ouverture de la fiche…")
            return@NativePage
        }
        // If the response arrived but carries no student, the page ends after the header and any
        // error notice.
        val profile = data ?: return@NativePage

        // 1. Infos / famille.
        NativeCard {
            // The info card comes first and is drawn only once a profile exists.
            ProfileInfoCard(profile)
        }

        // 2. Notes par matière, dans les cours de l'enseignant.
        val notesBy = loaded?.notes.orEmpty()
        Text("Ses résultats dans vos cours", color = NativePalette.text,
            fontSize = 15.sp, fontWeight = FontWeight.Bold)
        // Bandeau « aucune note » si aucune matière n'a de période.
        if (notesBy.none { it.periods.isNotEmpty() }) {
            NativeNotice("Aucune note encore enregistrée dans vos cours pour cet élève.")
        }
        // Courses with no periods are skipped. When every course is empty, the notice above
        // appears instead and no card is drawn.
        notesBy.filter { it.periods.isNotEmpty() }.forEach { course ->
            NativeCard {
                CourseNotesCard(course)
            }
        }

        // 3. Contacts de la famille.
        if (profile.parents.isNotEmpty()) {
            Text("Contacts de la famille", color = NativePalette.text,
                fontSize = 15.sp, fontWeight = FontWeight.Bold)
            NativeCard(padding = PaddingValues(14.dp, 4.dp)) {
                // The URI handler is passed down so contacts can be opened by the system. The
                // section is only drawn when the parents list is non-empty.
                ParentContacts(profile, uri)
            }
        }
        Spacer(Modifier.height(8.dp))
    }
}

/** Une ligne libellé/valeur du profil ; rien n'est affiché si la valeur est vide. */
@Composable
internal fun InfoLine(label: String, value: String) {
    // Returning before the Row means a blank value takes no space at all, not even an empty line.
    if (value.isBlank()) return
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top) {
        // The fixed 110 dp label width lines up values across consecutive rows, and the value
        // takes the remaining width through weight.
        Text(label, Modifier.width(110.dp), color = NativePalette.muted, fontSize = 12.sp)
        Text(value, Modifier.weight(1f), color = NativePalette.text,
            fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}

/** Invitation shown before any search: what to type or choose. */
@Composable
private fun NoClassesMessage() {
    Text("Tapez au moins deux lettres ou choisissez une classe.", color = NativePalette.muted, fontSize = 13.sp)
}

@Composable
private fun ProfileInfoCard(profile: TsProfile) {
    InfoLine("Né(e) le", listOf(profile.dateNaissance, profile.lieuNaissance).filter { it.isNotBlank() }.joinToString(" à "))
    InfoLine("N° permanent", profile.numeroPermanent)
    InfoLine("Sexe", profile.sexe)
    InfoLine("Année", profile.annee)
}

/** The pupil's score per period in one of the teacher's courses. */
@Composable
private fun CourseNotesCard(course: TsCourseNotes) {
    course.periods.forEach { p -> InfoLine(p.label.ifBlank { p.code }, "${fmt(p.cote)} / ${fmt(p.max)}") }
}

/** Parents and guardians; a tap on a phone number opens the dialer. */
@Composable
private fun ParentContacts(profile: TsProfile, uri: UriHandler) {
    profile.parents.forEach { p ->
        Column(Modifier.fillMaxWidth().clickable(enabled = p.phone.isNotBlank()) { uri.openUri("tel:${p.phone}") }.padding(vertical = 8.dp)) {
            Text(p.name, color = NativePalette.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text(listOf(p.role, p.phone).filter { it.isNotBlank() }.joinToString(" · "), color = NativePalette.muted, fontSize = 12.sp)
        }
    }
}
