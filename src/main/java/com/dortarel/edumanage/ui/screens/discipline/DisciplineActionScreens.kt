/*
 * Provides three discipline workflows: a convocation list with status filtering and an inline
 * creation form, an incident report form with an optional photo, and a class roll call. The
 * screens get EduApiClient, plus DataRepository for student search, from Koin inside remember, and
 * keep their state in remembered Compose state. Network calls run in a coroutine scope tied to the
 * composition. Loads run in LaunchedEffect blocks keyed on whatever should trigger a reload, and
 * every submit sets a saving flag that disables its button until the call ends. Convocation status
 * changes go through setStatut, which allows one update at a time.
 */
package com.dortarel.edumanage.ui.screens.discipline

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.HowToReg
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.data.network.DisciplineConvocationDto
import com.dortarel.edumanage.data.network.DisciplinePresenceStudentDto
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.repository.DataRepository
import com.dortarel.edumanage.data.repository.Student
import com.dortarel.edumanage.ui.components.EduAutoBanner
import com.dortarel.edumanage.ui.components.EduBanner
import com.dortarel.edumanage.ui.components.EduCard
import com.dortarel.edumanage.ui.components.EduChip
import com.dortarel.edumanage.ui.components.EduEmptyState
import com.dortarel.edumanage.ui.components.EduListRow
import com.dortarel.edumanage.ui.components.EduPrimaryButton
import com.dortarel.edumanage.ui.components.EduScreenScaffold
import com.dortarel.edumanage.ui.components.EduSearchField
import com.dortarel.edumanage.ui.components.EduSectionTitle
import com.dortarel.edumanage.ui.components.EduSkeletonList
import com.dortarel.edumanage.ui.components.eduTextFieldColors
import com.dortarel.edumanage.ui.media.PickedImage
import com.dortarel.edumanage.ui.media.rememberImagePicker
import com.dortarel.edumanage.ui.media.toImageBitmap
import com.dortarel.edumanage.ui.theme.EduColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import org.koin.compose.getKoin

// ── Helpers ───────────────────────────────────────────────────────────────────

internal fun convocationColor(code: String): Color = when (code) {
    "en_attente" -> EduColors.primary
    "confirme"   -> EduColors.green
    "absent"     -> EduColors.red
    "reporte"    -> EduColors.amber
    "annule"     -> EduColors.textMuted
    else         -> EduColors.primary
}

// Status filter values paired with their chip labels.
internal val CONVOCATION_STATUTS = listOf(
    "en_attente" to "En attente",
    "confirme" to "Confirmé",
    "absent" to "Absent",
    "reporte" to "Reporté",
    "annule" to "Annulé",
)

/**
 * Lists convocations for the chosen status, and swaps the whole screen for ConvocationCreateScreen
 * while creating is true. It shows the create button only when the server reports canConvoquer.
 */
@Composable
fun DisciplineConvocationsScreen(onBack: () -> Unit) {
    val koin = getKoin()
    // The Koin lookup sits inside remember, so it runs once while this screen stays in
    // composition, not on every recomposition.
    val client: EduApiClient = remember { koin.get<EduApiClient>() }
    val scope = rememberCoroutineScope()
    var items by remember { mutableStateOf(listOf<DisciplineConvocationDto>()) }
    // Comes from each successful load. It gates the "Nouvelle convocation" button and is passed to
    // every card.
    var canConvoquer by remember { mutableStateOf(false) }
    // An empty string means no filter, which is the "Toutes" chip. Any other value is one of the
    // codes in CONVOCATION_STATUTS and is sent as is to disciplineConvocations.
    var statutFilter by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    // Only ever incremented. Because it is a key of the load effect, bumping it reloads the list
    // even when the filter is unchanged.
    var refresh by remember { mutableStateOf(0) }
    var busyId by remember { mutableStateOf(0) }
    var creating by remember { mutableStateOf(false) }

    // All the remember calls sit above this early return, so the filter, list and message survive
    // the trip to the creation form. The load effect below leaves composition while creating is
    // true and starts again on return, so the list reloads then.
    if (creating) {
        ConvocationCreateScreen(
            client = client,
            onBack = { creating = false },
            onCreated = { creating = false; message = "Convocation créée."; refresh++ },
        )
        return
    }

    // Changing either key cancels a load that is still running and starts a new one. Example:
    // tapping "Absent" and then "Annulé" quickly keeps only the "annule" response.
    LaunchedEffect(statutFilter, refresh) {
        loading = true
        client.disciplineConvocations(statutFilter)
            .onSuccess { items = it.convocations; canConvoquer = it.canConvoquer; error = null }
            .onFailure { error = it.message ?: "Chargement impossible." }
        loading = false
    }

    // The count reflects the items currently loaded, so it is the size of the filtered list, not
    // the total across all statuses.
    EduScreenScaffold(title = "Convocations", onBack = onBack, subtitle = "${items.size} convocation(s)") {
        EduAutoBanner(message) { message = null }
        error?.let { EduBanner(text = it, color = EduColors.red) }

        if (canConvoquer) EduPrimaryButton(text = "Nouvelle convocation", onClick = { creating = true }, icon = Icons.Filled.DoneAll)

        Row(modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            EduChip("Toutes", statutFilter == "", { statutFilter = "" })
            // Each chip compares its code with statutFilter to show selection, and tints itself
            // with convocationColor for that same code.
            CONVOCATION_STATUTS.forEach { (value, label) -> EduChip(label, statutFilter == value, { statutFilter = value }, convocationColor(value)) }
        }

        when {
            // The skeleton takes priority over the empty state, so "Aucune convocation" appears
            // only after a load has finished with no items.
            loading -> EduSkeletonList(5)
            items.isEmpty() -> EduEmptyState("Aucune convocation", "Créez une convocation pour informer un tuteur/parent.", Icons.Outlined.HowToReg)
            else -> items.forEach { dto ->
                EduCard(accentColor = convocationColor(dto.statut), contentPadding = PaddingValues(12.dp)) {
                    // The card receives this screen's busyId, callbacks that set busyId and the
                    // banner message, and a refresh bump. These match the parameters setStatut
                    // takes.
                    DisciplineConvocationCardContent(dto, canConvoquer, scope, client, busyId, { busyId = it }, { message = it }, { refresh++ })
                }
            }
        }
    }
}

/**
 * Runs in two phases on one screen. While no student is chosen, it shows a search list. Once a
 * student is picked, it shows the channel, recipient, reason and content fields plus the create
 * button.
 */
@Composable
private fun ConvocationCreateScreen(client: EduApiClient, onBack: () -> Unit, onCreated: () -> Unit) {
    val koin = getKoin()
    val repo: DataRepository = remember { koin.get() }
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    var student by remember { mutableStateOf<Student?>(null) }
    var destinataire by remember { mutableStateOf("") }
    // Starts on "papier", so a channel is always set. The chip keys, not their labels, are what
    // gets sent as canal.
    var canal by remember { mutableStateOf("papier") }
    var motif by remember { mutableStateOf("") }
    var contenu by remember { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    EduScreenScaffold("Nouvelle convocation", onBack) {
        error?.let {
            EduCard(padding = PaddingValues(12.dp)) {
                Text(it, color = EduColors.red, fontSize = 12.sp, fontWeight = FontWeight.Medium)
            }
        }

        // Tapping a result stores the Student. Tapping the selected row below sets it back to null
        // and returns to the search, keeping the typed query.
        if (student == null) {
            EduSectionTitle("Élève concerné")
            EduSearchField(
                value = query,
                onValueChange = { query = it },
                placeholder = "Nom ou matricule…",
            )
            // Keyed on query, so the repository search reruns only when the text changes. At most
            // 20 rows are shown whatever the number of matches.
            val results = remember(query) { repo.searchStudents(query).take(20) }
            results.forEach { s ->
                EduListRow(
                    title = s.fullName,
                    subtitle = "${s.matricule} · ${s.salle}",
                    initials = s.nom.take(1) + s.postnom.take(1),
                    onClick = { student = s },
                )
            }
        } else {
            // The !! holds because this branch runs only when student is non-null. A delegated var
            // cannot be smart-cast, so it is read once into s.
            val s = student!!
            EduListRow(
                title = s.fullName,
                subtitle = "${s.matricule} · ${s.salle}",
                initials = s.nom.take(1) + s.postnom.take(1),
                trailing = { Icon(Icons.Filled.DoneAll, contentDescription = null, tint = EduColors.muted) },
                onClick = { student = null },
            )

            EduSectionTitle("Canal")
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                listOf("papier" to "Papier", "email" to "Email", "sms" to "SMS", "app" to "App").forEach { (k, l) ->
                    EduChip(label = l, selected = canal == k, onClick = { canal = k })
                }
            }

            OutlinedTextField(
                value = destinataire,
                onValueChange = { destinataire = it },
                label = { Text("Destinataire (parent)") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                colors = eduTextFieldColors(),
            )
            OutlinedTextField(
                value = motif,
                onValueChange = { motif = it },
                label = { Text("Motif") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                colors = eduTextFieldColors(),
            )
            OutlinedTextField(
                value = contenu,
                onValueChange = { contenu = it },
                label = { Text("Contenu") },
                modifier = Modifier.fillMaxWidth(),
                minLines = 3,
                shape = RoundedCornerShape(14.dp),
                colors = eduTextFieldColors(),
            )

            EduPrimaryButton(
                if (saving) "Création…" else "Créer la convocation",
                icon = Icons.Filled.DoneAll,
                loading = saving,
                enabled = motif.isNotBlank() && !saving,
                onClick = {
                    saving = true
                    scope.launch {
                        // Any exception from createConvocation lands in the catch, and onCreated
                        // runs only when the call returns without throwing. The finally clears
                        // saving on both paths.
                        try {
                            client.createConvocation(
                                eleveMatricule = s.matricule,
                                canal = canal,
                                destinataire = destinataire,
                                motif = motif,
                                contenu = contenu,
                            )
                            onCreated()
                        } catch (e: Exception) {
                            // The message names only the exception's class. simpleName is null for
                            // anonymous classes, which is why "erreur" is the fallback.
                            error = "Impossible de créer la convocation (${e::class.simpleName ?: "erreur"})"
                        } finally {
                            saving = false
                        }
                    }
                },
            )
        }
    }
}

/**
 * Maps a severity level to a chip tint. Example: 3 gives rose and 5 gives red; 1, and anything
 * below 2, gives teal.
 */
private fun graviteChipColor(g: Int) = when {
    g >= 4 -> EduColors.red
    g == 3 -> EduColors.rose
    g == 2 -> EduColors.amber
    else -> EduColors.teal
}

// Types d'infraction proposés selon le niveau de gravité.
private val TYPES_PAR_NIVEAU: Map<Int, List<String>> = mapOf(
    1 to listOf("Retard répété", "Tenue non conforme", "Bruit / indiscipline légère", "Oubli de fournitures"),
    2 to listOf("Insulte (non grave)", "Bagarre sans arme", "Fraude aux évaluations", "Absence injustifiée", "Vol de fournitures"),
    3 to listOf("Possession de stupéfiants", "Possession d'arme blanche", "Menace d'autrui", "Dégradation volontaire des installations", "Violence physique grave")
)

/**
 * These levels must match the keys of TYPES_PAR_NIVEAU. A level without an entry there shows no
 * type chips, because the lookup falls back to an empty list.
 */
private val GRAVITE_LABELS = listOf(1 to "Niveau 1", 2 to "Niveau 2", 3 to "Niveau 3")

// Signalement d'un incident disciplinaire : élève, gravité, type, circonstances,
// sanction/mesure et preuve photo optionnelle.
@Composable
fun DisciplineIncidentCreateScreen(onBack: () -> Unit, onCreated: () -> Unit) {
    val koin = getKoin()
    val api = remember { koin.get<EduApiClient>() }
    val repo = remember { koin.get<DataRepository>() }
    val scope = rememberCoroutineScope()
    // Built once as zero-padded year-month-day text. Example: month 3 and day 7 become "03" and
    // "07". The value is remembered, so it stays the date of first composition even if the screen
    // stays open past midnight.
    val today = remember {
        val date = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
        "${date.year}-${date.monthNumber.toString().padStart(2, '0')}-${date.dayOfMonth.toString().padStart(2, '0')}"
    }
    // These are held as MutableState objects rather than by delegation, so the same state can be
    // passed to submitIncident and photoPreviewContent, which read or write .value directly.
    val query = remember { mutableStateOf("") }
    val student = remember { mutableStateOf<Student?>(null) }
    val gravite = remember { mutableStateOf(1) }
    val type = remember { mutableStateOf("") }
    val lieu = remember { mutableStateOf("") }
    val temoins = remember { mutableStateOf("") }
    val mesure = remember { mutableStateOf("") }
    val desc = remember { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val photo = remember { mutableStateOf<PickedImage?>(null) }
    // Hands the picker a success callback that stores the image and a failure callback that shows
    // its message in the error card. The returned function is what the "Photo" button calls.
    val pickPhoto = rememberImagePicker({ photo.value = it }, { error.value = it })

    EduScreenScaffold("Signaler un incident", onBack, "Le $today") {
        error.value?.let { msg ->
            EduCard(contentPadding = PaddingValues(12.dp)) { errorCardContent(msg) }
        }

        val selected = student.value
        if (selected == null) {
            EduSectionTitle("Élève concerné")
            EduSearchField(query.value, { query.value = it }, placeholder = "Nom ou matricule de l'élève")
            // Keyed on the query text, and capped at 20 results like the convocation form. An
            // empty result shows a hint to sync or check spelling instead of an empty list.
            val results = remember(query.value) { repo.searchStudents(query.value).take(20) }
            if (results.isEmpty()) {
                EduEmptyState(
                    "Aucun élève trouvé",
                    "Synchronisez depuis l'accueil ou vérifiez l'orthographe.",
                    Icons.Outlined.HowToReg
                )
            } else {
                results.forEach { s ->
                    EduListRow(
                        s.fullName,
                        subtitle = "${s.matricule} · ${s.salle}",
                        initials = s.nom.take(1) + s.postnom.take(1),
                        onClick = { student.value = s }
                    )
                }
            }
            // Leaving the scaffold content here keeps the rest of the form hidden. Every field
            // below can therefore rely on selected being non-null.
            return@EduScreenScaffold
        }

        EduListRow(
            selected.fullName,
            subtitle = "${selected.matricule} · ${selected.salle}",
            initials = selected.nom.take(1) + selected.postnom.take(1),
            trailing = { Text("Changer", color = EduColors.rose, fontSize = 13.sp) },
            onClick = { student.value = null }
        )

        EduSectionTitle("Gravité")
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Only levels 1 to 3 are offered, so graviteChipColor's red branch for 4 and above is
            // never reached from these chips.
            GRAVITE_LABELS.forEach { (niveau, label) ->
                EduChip(
                    label,
                    gravite.value == niveau,
                    {
                        gravite.value = niveau
                        // Le type dépend du niveau : on le réinitialise.
                        type.value = ""
                    },
                    graviteChipColor(niveau)
                )
            }
        }

        EduSectionTitle("Type d'infraction")
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            (TYPES_PAR_NIVEAU[gravite.value] ?: emptyList()).forEach { t ->
                EduChip(t, type.value == t, { type.value = t }, EduColors.rose)
            }
        }

        // Shares type.value with the chips. Tapping a chip fills this field, and editing the text
        // deselects the chip unless it still matches a suggestion exactly.
        OutlinedTextField(
            value = type.value,
            onValueChange = { type.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Type (ou saisie libre)") },
            singleLine = true,
            shape = RoundedCornerShape(14.dp),
            colors = eduTextFieldColors()
        )
        OutlinedTextField(
            value = lieu.value,
            onValueChange = { lieu.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Lieu") },
            singleLine = true,
            shape = RoundedCornerShape(14.dp),
            colors = eduTextFieldColors()
        )
        OutlinedTextField(
            value = temoins.value,
            onValueChange = { temoins.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Témoins") },
            singleLine = true,
            shape = RoundedCornerShape(14.dp),
            colors = eduTextFieldColors()
        )
        OutlinedTextField(
            value = desc.value,
            onValueChange = { desc.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Description des faits") },
            minLines = 3,
            shape = RoundedCornerShape(14.dp),
            colors = eduTextFieldColors()
        )
        OutlinedTextField(
            value = mesure.value,
            onValueChange = { mesure.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Mesure / sanction") },
            minLines = 2,
            shape = RoundedCornerShape(14.dp),
            colors = eduTextFieldColors()
        )

        EduSectionTitle("Preuve (photo, optionnel)")
        // Read once per composition. Adding or removing a photo changes photo, which recomposes
        // and rebuilds the submit lambda with the current image.
        val img = photo.value
        if (img == null) {
            EduCard(contentPadding = PaddingValues(12.dp)) { photoPickerContent(pickPhoto) }
        } else {
            EduCard(contentPadding = PaddingValues(12.dp)) { photoPreviewContent(img, photo) }
        }

        EduPrimaryButton(
            if (saving.value) "Enregistrement…" else "Signaler l'incident",
            {
                // Set before launching, so the button disables at once. submitIncident clears it
                // after the result has been handled.
                saving.value = true
                scope.launch {
                    submitIncident(
                        api, selected, today, img, type, gravite, desc, lieu, temoins, mesure,
                        onCreated, error, saving
                    )
                }
            },
            enabled = type.value.isNotBlank() && desc.value.isNotBlank() && !saving.value,
            loading = saving.value,
            icon = Icons.Outlined.HowToReg
        )
    }
}

@Composable
private fun errorCardContent(msg: String) {
    Text(msg, color = EduColors.red, fontSize = 13.sp)
}

@Composable
private fun photoPickerContent(pickPhoto: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Box(
            modifier = Modifier
                .size(64.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(EduColors.cardSoft)
        ) {
            Icon(Icons.Outlined.PhotoCamera, null, Modifier.align(Alignment.Center), tint = EduColors.textMuted)
        }
        Column(Modifier.weight(1f)) {
            Text("Ajouter une photo", color = EduColors.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(2.dp))
            Text(
                "Preuve optionnelle, compressée automatiquement.",
                color = EduColors.textMuted, fontSize = 12.sp
            )
        }
        OutlinedButton(
            onClick = pickPhoto,
            shape = RoundedCornerShape(50)
        ) { Text("Photo") }
    }
}

@Composable
private fun photoPreviewContent(
    img: PickedImage,
    photo: MutableState<PickedImage?>
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // A PickedImage without a bitmap shows no thumbnail, only the text and the remove button.
        img.bitmap?.let {
            Image(
                it.toImageBitmap(), null, Modifier
                    .size(64.dp)
                    .clip(RoundedCornerShape(14.dp)), contentScale = ContentScale.Crop
            )
        }
        Column(Modifier.weight(1f)) {
            Text("Photo jointe", color = EduColors.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            // Shifting right by 10 is integer division by 1024 and rounds down. Example: 150000
            // bytes shows "146 ko", and anything under 1024 bytes shows "0 ko".
            Text(
                "${img.bytes.size shr 10} ko après compression",
                color = EduColors.textMuted, fontSize = 12.sp
            )
        }
        // Clearing the shared state swaps the card back to the picker, and the next submit sends
        // no image.
        IconButton(onClick = { photo.value = null }) {
            Icon(Icons.Outlined.Close, "Retirer la photo")
        }
    }
}

/**
 * Sends the incident with every free-text field trimmed and the student's matricule, full name and
 * class. The matricule is used as student_uid.
 */
private suspend fun submitIncident(
    client: EduApiClient,
    student: Student,
    today: String,
    img: PickedImage?,
    type: MutableState<String>,
    gravite: MutableState<Int>,
    desc: MutableState<String>,
    lieu: MutableState<String>,
    temoins: MutableState<String>,
    mesure: MutableState<String>,
    onCreated: () -> Unit,
    error: MutableState<String?>,
    saving: MutableState<Boolean>
) {
    client.sendIncident(
        student_uid = student.matricule,
        student_nom = student.fullName,
        salle = student.salle,
        date = today,
        type = type.value.trim(),
        gravite = gravite.value,
        description = desc.value.trim(),
        lieu = lieu.value.trim(),
        temoins = temoins.value.trim(),
        sanction = mesure.value.trim(),
        image_bytes = img?.bytes,
        image_ext = img?.let { if (it.mimeType == "image/png") "png" else "jpg" } ?: "jpg"
    ).fold(
        onSuccess = { onCreated() },
        onFailure = { error.value = it.message ?: "Envoi impossible" }
    )
    // Runs after either branch of the fold, including after onCreated. On failure, the form keeps
    // its input so it can be resent.
    saving.value = false
}

/**
 * Colors the roll-call card accent. "justifie" and any unknown code fall to textMuted, even though
 * the J chip itself uses blue.
 */
private fun statutColor(code: String): Color = when (code) {
    "retard" -> EduColors.amber
    "present" -> EduColors.green
    "exclusion" -> EduColors.purple
    "absent" -> EduColors.red
    else -> EduColors.textMuted
}

/**
 * Defines the order of the counters and the codes the P, A, R and J chips write. A code outside
 * this list is not counted and is labelled "Présent".
 */
private val PRESENCE_STATUTS = listOf(
    "present" to "Présent",
    "absent" to "Absent",
    "retard" to "Retard",
    "justifie" to "Justifié",
)

/**
 * Loads a class roster for today, lets each student be marked present, absent, late or excused,
 * and saves the marks. The class list is picked up from the first server answer.
 */
@Composable
fun DisciplinePresencesScreen(onBack: () -> Unit) {
    val koin = getKoin()
    val api = remember { koin.get<EduApiClient>() }
    val scope = rememberCoroutineScope()
    val today = remember {
        val date = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
        "${date.year}-${date.monthNumber.toString().padStart(2, '0')}-${date.dayOfMonth.toString().padStart(2, '0')}"
    }
    var classesDisponibles by remember { mutableStateOf(emptyList<String>()) }
    var classe by remember { mutableStateOf("") }
    var eleves by remember { mutableStateOf(emptyList<DisciplinePresenceStudentDto>()) }
    // Maps matricule to status code. As a snapshot state map, each write recomposes the counters
    // and the affected card without replacing eleves.
    val statuts = remember { mutableStateMapOf<String, String>() }
    var query by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(true) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var message by remember { mutableStateOf<String?>(null) }

    // With no class chosen yet, the first answer only selects a class; the effect then reloads for it.
    LaunchedEffect(classe) {
        loading = true
        api.disciplinePresenceRoster(classe, today)
            .onSuccess {
                // The class list is filled only from the first non-empty answer and is never
                // replaced by later loads.
                if (classesDisponibles.isEmpty()) classesDisponibles = it.classes
                // Assigning classe changes the effect key, so this run finishes, sets loading to
                // false, and a new run loads that class's students. If the server returns no
                // classes, the roster for the blank class is shown instead.
                if (classe.isBlank() && it.classes.isNotEmpty()) classe = it.classes.first() else {
                    eleves = it.eleves
                    // Clearing first keeps marks from the previous class from mixing in. Students
                    // with a blank current status start as "present".
                    statuts.clear()
                    it.eleves.forEach { eleve -> statuts[eleve.matricule] = eleve.statutActuel.ifBlank { "present" } }
                    error = null
                }
            }
            .onFailure { error = it.message ?: "Chargement impossible." }
        loading = false
    }

    // Matching ignores case on both the name and the matricule. Because statuts is not a key,
    // changing a mark does not refilter the list.
    val visibles = remember(eleves, query) {
        if (query.isBlank()) eleves else eleves.filter {
            it.nomComplet.contains(query, true) || it.matricule.contains(query, true)
        }
    }

    EduScreenScaffold(
        title = "Appel de classe",
        onBack = onBack,
        subtitle = if (classe.isBlank()) today else "$classe · $today",
    ) {
        EduAutoBanner(message = message, onDismiss = { message = null }, icon = Icons.Filled.DoneAll)
        error?.let { EduBanner(text = it, tone = EduColors.red) }
        if (classesDisponibles.isNotEmpty()) {
            EduSectionTitle("Classe")
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                classesDisponibles.forEach { valeur ->
                    EduChip(
                        label = valeur,
                        selected = classe == valeur,
                        onClick = { classe = valeur },
                    )
                }
            }
        }
        if (loading) EduSkeletonList(6)
        else if (eleves.isEmpty()) EduEmptyState(
            "Aucun élève",
            "Aucun élève inscrit dans cette classe pour l'année en cours.",
            Icons.Outlined.HowToReg,
        )
        else {
            // Counts over every entry in statuts, not just the visible rows, so the totals cover
            // the whole class during a search. Example: 30 students with 2 absent and 1 late read
            // 27, 2, 1, 0.
            val compteurs = PRESENCE_STATUTS.associate { (code, _) ->
                code to statuts.values.count { it == code }
            }
            EduCard(
                padding = PaddingValues(12.dp),
                content = {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        PRESENCE_STATUTS.forEach { (code, label) ->
                            Text(
                                "$label : ${compteurs[code] ?: 0}",
                                style = MaterialTheme.typography.labelMedium,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                },
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Marks every student in the class as present, including those hidden by the
                // current search.
                EduChip("✓ Tout présent", selected = false, accent = EduColors.green, onClick = {
                    eleves.forEach { statuts[it.matricule] = "present" }
                })
            }
            EduSearchField(query, { query = it }, placeholder = "Rechercher un élève…")
            EduSectionTitle("Élèves", trailing = visibles.size.toString())
            visibles.forEach { eleve ->
                val statut = statuts[eleve.matricule] ?: "present"
                EduCard(
                    padding = PaddingValues(12.dp),
                    accent = statutColor(statut),
                    content = {
                        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(eleve.nomComplet, style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold))
                                Text(eleve.matricule, style = MaterialTheme.typography.bodySmall, color = EduColors.muted)
                            }
                            // Shows the label for the current code, falling back to "Présent" for
                            // codes not in PRESENCE_STATUTS.
                            Text(
                                PRESENCE_STATUTS.firstOrNull { it.first == statut }?.second ?: "Présent",
                                style = MaterialTheme.typography.labelMedium,
                                color = statutColor(statut),
                                fontWeight = FontWeight.ExtraBold,
                            )
                        }
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            EduChip("P", selected = statut == "present", accent = EduColors.green, onClick = { statuts[eleve.matricule] = "present" })
                            EduChip("A", selected = statut == "absent", accent = EduColors.red, onClick = { statuts[eleve.matricule] = "absent" })
                            EduChip("R", selected = statut == "retard", accent = EduColors.orange, onClick = { statuts[eleve.matricule] = "retard" })
                            EduChip("J", selected = statut == "justifie", accent = EduColors.blue, onClick = { statuts[eleve.matricule] = "justifie" })
                        }
                    },
                )
            }
            Spacer(Modifier.height(4.dp))
            EduPrimaryButton(
                text = if (saving) "Enregistrement…" else "Enregistrer l'appel",
                loading = saving,
                enabled = !saving && eleves.isNotEmpty(),
                icon = Icons.Filled.DoneAll,
                onClick = {
                    saving = true
                    scope.launch {
                        // Sends the full statuts map for classe and today's date. saving is only
                        // cleared through the last callback passed in; nothing else on this screen
                        // resets it.
                        presenceSaveAppel(api, today, statuts, classe, { message = it }, { error = it }, { saving = it })
                    }
                },
            )
        }
    }
}

// State readers and writers used by the convocation, incident and presence screens.

private fun writeConvocationList(state: MutableState<List<DisciplineConvocationDto>>, value: List<DisciplineConvocationDto>) { state.value = value }
private fun writeConvocationStatus(state: MutableState<String>, value: String) { state.value = value }
private fun writeConvocationQuery(state: MutableState<String>, value: String) { state.value = value }
private fun writeConvocationMessage(state: MutableState<String>, value: String) { state.value = value }
private fun writeConvocationStudentQuery(state: MutableState<String>, value: String) { state.value = value }
private fun writeConvocationStudent(state: MutableState<Student?>, value: Student?) { state.value = value }
private fun writeConvocationDate(state: MutableState<String>, value: String) { state.value = value }
private fun writeConvocationTime(state: MutableState<String>, value: String) { state.value = value }
private fun writeConvocationReason(state: MutableState<String>, value: String) { state.value = value }
private fun writeConvocationNote(state: MutableState<String>, value: String) { state.value = value }
private fun writeConvocationError(state: MutableState<String>, value: String) { state.value = value }
private fun writeIncidentStudentQuery(state: MutableState<String>, value: String) { state.value = value }
private fun writeIncidentStudent(state: MutableState<Student?>, value: Student?) { state.value = value }
private fun writeIncidentDate(state: MutableState<String>, value: String) { state.value = value }
private fun writeIncidentTime(state: MutableState<String>, value: String) { state.value = value }
private fun writeIncidentLocation(state: MutableState<String>, value: String) { state.value = value }
private fun writeIncidentDescription(state: MutableState<String>, value: String) { state.value = value }
private fun writeIncidentWitness(state: MutableState<String>, value: String) { state.value = value }
private fun writeIncidentAction(state: MutableState<String>, value: String) { state.value = value }
private fun writeIncidentImage(state: MutableState<PickedImage?>, value: PickedImage?) { state.value = value }
private fun readPresenceNames(state: MutableState<List<String>>): List<String> = state.value
private fun writePresenceNames(state: MutableState<List<String>>, value: List<String>) { state.value = value }
private fun readPresenceCode(state: MutableState<String?>): String? = state.value
private fun writePresenceCode(state: MutableState<String?>, value: String?) { state.value = value }
private fun readPresenceRecords(state: MutableState<List<DisciplinePresenceStudentDto>>): List<DisciplinePresenceStudentDto> = state.value
private fun writePresenceRecords(state: MutableState<List<DisciplinePresenceStudentDto>>, value: List<DisciplinePresenceStudentDto>) { state.value = value }
private fun readPresenceQuery(state: MutableState<String>): String = state.value
private fun writePresenceQuery(state: MutableState<String>, value: String) { state.value = value }
private fun readPresenceToggle(state: MutableState<Boolean>): Boolean = state.value
private fun writePresenceToggle(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readPresenceDialogOpen(state: MutableState<Boolean>): Boolean = state.value
private fun writePresenceDialogOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readPresenceNote(state: MutableState<String>): String = state.value
private fun writePresenceNote(state: MutableState<String>, value: String) { state.value = value }
private fun readPresenceReason(state: MutableState<String>): String = state.value
private fun writePresenceReason(state: MutableState<String>, value: String) { state.value = value }

private fun readConvocations(state: MutableState<List<DisciplineConvocationDto>>) = state.value

private fun isLoading(state: MutableState<Boolean>) = state.value

private fun setLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSearchQuery(state: MutableState<String>) = state.value

private fun isDialogOpen(state: MutableState<Boolean>) = state.value

private fun setDialogOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readReason(state: MutableState<String>) = state.value

private fun readMessage(state: MutableState<String>) = state.value

private fun readRefreshCount(state: MutableState<Int>) = state.value

private fun setRefreshCount(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readBusyId(state: MutableState<Int>) = state.value

private fun setBusyId(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun isSaving(state: MutableState<Boolean>) = state.value

private fun setSaving(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Updates a convocation's status and refreshes the list; busyId 0 means no update is running.
internal fun setStatut(scope: CoroutineScope, busyId: Int, onBusyId: (Int) -> Unit, client: EduApiClient, onMessage: (String?) -> Unit, onRefresh: () -> Unit, id: Int, statut: String) {
    if (busyId != 0) return
    // Marks the row busy before the coroutine starts, so a tap arriving before the request runs
    // already sees a non-zero busyId on the next recomposition.
    onBusyId(id)
    scope.launch {
        client.disciplineConvocationStatus(id, statut).onSuccess {
            // The message appears only when the call succeeds and the response reports success. A
            // failed call shows nothing here.
            if (it.success) onMessage("Statut mis à jour.")
        }
        // The busy flag is cleared and the list reloads after every attempt, successful or not, so
        // the card always reflects the server's current status.
        onBusyId(0)
        onRefresh()
    }
}
