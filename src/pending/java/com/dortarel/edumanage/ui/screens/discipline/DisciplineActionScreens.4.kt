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
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.HowToReg
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.repository.DataRepository
import com.dortarel.edumanage.data.repository.Student
import com.dortarel.edumanage.ui.components.EduCard
import com.dortarel.edumanage.ui.components.EduChip
import com.dortarel.edumanage.ui.components.EduEmptyState
import com.dortarel.edumanage.ui.components.EduListRow
import com.dortarel.edumanage.ui.components.EduPrimaryButton
import com.dortarel.edumanage.ui.components.EduScreenScaffold
import com.dortarel.edumanage.ui.components.EduSearchField
import com.dortarel.edumanage.ui.components.EduSectionTitle
import com.dortarel.edumanage.ui.components.eduTextFieldColors
import com.dortarel.edumanage.ui.media.PickedImage
import com.dortarel.edumanage.ui.media.rememberImagePicker
import com.dortarel.edumanage.ui.media.toImageBitmap
import com.dortarel.edumanage.ui.theme.EduColors
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import org.koin.compose.getKoin

// Types d'infraction proposés selon le niveau de gravité.
private val TYPES_PAR_NIVEAU: Map<Int, List<String>> = mapOf(
    1 to listOf("Retard répété", "Tenue non conforme", "Bruit / indiscipline légère", "Oubli de fournitures"),
    2 to listOf("Insulte (non grave)", "Bagarre sans arme", "Fraude aux évaluations", "Absence injustifiée", "Vol de fournitures"),
    3 to listOf("Possession de stupéfiants", "Possession d'arme blanche", "Menace d'autrui", "Dégradation volontaire des installations", "Violence physique grave")
)

/**
 * Each level here must exist as a key in TYPES_PAR_NIVEAU. Otherwise the type row for that level
 * is empty and only free text remains.
 */
private val GRAVITE_LABELS = listOf(1 to "Niveau 1", 2 to "Niveau 2", 3 to "Niveau 3")

// Signalement d'un incident disciplinaire : élève, gravité, type, circonstances,
// sanction/mesure et preuve photo optionnelle.
@Composable
fun DisciplineIncidentCreateScreen(onBack: () -> Unit, onCreated: () -> Unit) {
    // The Koin lookups are wrapped in remember so they are resolved once, not on each
    // recomposition.
    val koin = getKoin()
    val api = remember { koin.get<EduApiClient>() }
    val repo = remember { koin.get<DataRepository>() }
    val scope = rememberCoroutineScope()
    // Computed once while this screen stays in composition, so it keeps the opening day even if
    // the screen stays open past midnight. Month and day are zero-padded, so month 3 and day 7
    // give "03" and "07".
    val today = remember {
        val date = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
        "${date.year}-${date.monthNumber.toString().padStart(2, '0')}-${date.dayOfMonth.toString().padStart(2, '0')}"
    }
    val query = remember { mutableStateOf("") }
    val student = remember { mutableStateOf<Student?>(null) }
    // Starts at level 1, so the level 1 types are offered first.
    val gravite = remember { mutableStateOf(1) }
    val type = remember { mutableStateOf("") }
    val lieu = remember { mutableStateOf("") }
    val temoins = remember { mutableStateOf("") }
    val mesure = remember { mutableStateOf("") }
    val desc = remember { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val photo = remember { mutableStateOf<PickedImage?>(null) }
    // A picked image replaces the current photo. A picker failure message goes into the same error
    // card as send failures.
    val pickPhoto = rememberImagePicker({ photo.value = it }, { error.value = it })

    EduScreenScaffold("Signaler un incident", onBack, "Le $today") {
        // Shows the latest picker or send error above the form.
        error.value?.let { msg ->
            EduCard(contentPadding = PaddingValues(12.dp)) { errorCardContent(msg) }
        }

        // Read once into a local so the null check below smart-casts it.
        val selected = student.value
        if (selected == null) {
            EduSectionTitle("Élève concerné")
            EduSearchField(query.value, { query.value = it }, placeholder = "Nom ou matricule de l'élève")
            // Re-evaluated only when the query changes, not on every recomposition. At most 20
            // rows are listed.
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
            // Ends the scaffold content early, so the rest of the form only appears once a student
            // is chosen. Below this point `selected` is non-null.
            return@EduScreenScaffold
        }

        // Tapping the row clears the student and brings back the search. The other fields keep
        // what was already entered.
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
        // Lists only the types for the current level. Tapping a chip overwrites the free-text
        // field below, and typing there can give a type outside this list.
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            (TYPES_PAR_NIVEAU[gravite.value] ?: emptyList()).forEach { t ->
                EduChip(t, type.value == t, { type.value = t }, EduColors.rose)
            }
        }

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
        val img = photo.value
        if (img == null) {
            EduCard(contentPadding = PaddingValues(12.dp)) { photoPickerContent(pickPhoto) }
        } else {
            EduCard(contentPadding = PaddingValues(12.dp)) { photoPreviewContent(img, photo) }
        }

        // The button stays disabled until a type and a description are filled in, and while a send
        // is in progress.
        EduPrimaryButton(
            if (saving.value) "Enregistrement…" else "Signaler l'incident",
            {
                // Set before the coroutine starts so the button is disabled at once (enabled
                // requires !saving). A second tap cannot send the incident twice.
                saving.value = true
                scope.launch {
                    // The state holders are passed rather than their values, so the text is read
                    // when the request is built. `img` and `selected` are the values from the last
                    // composition.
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
        // When there is no bitmap the thumbnail is skipped, but the size line and the remove
        // button are still shown.
        img.bitmap?.let {
            Image(
                it.toImageBitmap(), null, Modifier
                    .size(64.dp)
                    .clip(RoundedCornerShape(14.dp)), contentScale = ContentScale.Crop
            )
        }
        Column(Modifier.weight(1f)) {
            Text("Photo jointe", color = EduColors.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            // Shifting right by 10 divides by 1024 and truncates. For example, 1500 bytes shows "1
            // ko", and anything under 1024 bytes shows "0 ko".
            Text(
                "${img.bytes.size shr 10} ko après compression",
                color = EduColors.textMuted, fontSize = 12.sp
            )
        }
        // Clearing the photo switches the card back to the picker. The next send then has no image
        // bytes.
        IconButton(onClick = { photo.value = null }) {
            Icon(Icons.Outlined.Close, "Retirer la photo")
        }
    }
}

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
    // Every text field is trimmed. The button requires type and description to be not blank, so
    // both are sent non-empty after trimming.
    client.sendIncident(
        student_uid = student.uid,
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
        image_ext = img?.let { if (it.isPng) "png" else "jpg" } ?: "jpg"
    ).fold(
        onSuccess = { onCreated() },
        onFailure = { error.value = it.message ?: "Envoi impossible" }
    )
    // Runs after both success and failure, so the button is usable again for a retry when the send
    // fails.
    saving.value = false
}

private fun statutColor(code: String): Color = when (code) {
    "retard_nj" -> EduColors.amber
    "present" -> EduColors.green
    "exclusion" -> EduColors.purple
    "absent_nj" -> EduColors.red
    else -> EduColors.textMuted
}
