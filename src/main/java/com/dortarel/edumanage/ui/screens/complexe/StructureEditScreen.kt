/*
 * Loads a school structure's detail for editing, shows a form to create or edit it, and saves
 * changes or flips its active status through the API client. The loader fetches the detail by id
 * and retries on demand. It hands the result, or null when creating, to the edit screen. The edit
 * screen keeps the form, the error-visibility flag and the banner message in state objects that
 * the section composables and `Field` read and write. Save and toggle each launch a coroutine
 * guarded by a shared `saving` flag, and report through `onSaved` or the banner. Small helpers
 * parse hex colours and add ripple-free clicks.
 */
package com.dortarel.edumanage.ui.screens.complexe

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.dortarel.edumanage.data.complexe.StructureForm
import com.dortarel.edumanage.data.network.ComplexeStructureDetailDto
import com.dortarel.edumanage.data.network.ComplexeStructureDetailResponse
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.ui.components.CupertinoToggleRow
import com.dortarel.edumanage.ui.components.EduBanner
import com.dortarel.edumanage.ui.components.EduCard
import com.dortarel.edumanage.ui.components.EduEmptyState
import com.dortarel.edumanage.ui.components.EduPrimaryButton
import com.dortarel.edumanage.ui.components.EduScreenScaffold
import com.dortarel.edumanage.ui.components.EduSecondaryButton
import com.dortarel.edumanage.ui.components.EduSectionHeader
import com.dortarel.edumanage.ui.components.FadeInUp
import com.dortarel.edumanage.ui.components.eduTextFieldColors
import com.dortarel.edumanage.ui.theme.EduColors
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch
import org.koin.compose.getKoin

/** Palette de couleurs proposées. */
internal val PALETTE = listOf(
    "#1d4ed8", "#0d9488", "#2563eb", "#7c3aed",
    "#db2777", "#d97706", "#16a34a", "#334155",
)

/** Charge le détail (édition) puis affiche le formulaire, ou l'erreur de chargement. */
@Composable
fun StructureEditLoader(
    structureId: Int?,
    onClose: () -> Unit,
    onSaved: (ComplexeStructureDetailResponse) -> Unit,
) {
    val koin = getKoin()
    // Resolved once per composition through `remember`, so recompositions reuse the same client.
    val client: EduApiClient = remember { koin.get<EduApiClient>() }
    var dto by remember { mutableStateOf<ComplexeStructureDetailDto?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Retry counter: incrementing it changes a key of the effect below, which makes the fetch run
    // again.
    var attempt by remember { mutableStateOf(0) }

    // Keyed on both id and attempt, so a new id or a retry restarts the effect and cancels any
    // fetch still running.
    LaunchedEffect(structureId, attempt) {
        // Clearing the error first means a retry with `dto` still null falls through the `when` to
        // the loading branch until the fetch ends.
        error = null
        // Nothing to fetch when creating; the `when` below shows the empty form directly.
        if (structureId == null) return@LaunchedEffect
        client.complexeStructureDetail(structureId)
            .onSuccess { dto = it.structure }
            .onFailure { error = it.message ?: "Impossible de charger cette école." }
    }

    when {
        // Branch order matters: the null id is tested first so creation never waits, and a loaded
        // dto takes priority over an error.
        structureId == null -> StructureEditScreen(null, onClose, onSaved)   // création : pas de chargement
        dto != null -> StructureEditScreen(dto, onClose, onSaved)
        error != null -> EduScreenScaffold(title = "Modifier l'école", onBack = onClose) {
            EduEmptyState(title = "École indisponible", message = error.orEmpty(), icon = Icons.Outlined.CloudOff)
            // The effect sees the new `attempt`, clears `error` and fetches again.
            EduSecondaryButton("Réessayer", onClick = { attempt++ })
        }
        else -> EduScreenScaffold(title = "Modifier l'école", onBack = onClose, scrollable = false) { }  // chargement
    }
}

/**
 * Formulaire de création / édition d'une structure du complexe.
 * `onSaved` reçoit le détail mis à jour renvoyé par le serveur.
 */
@Composable
fun StructureEditScreen(
    dto: ComplexeStructureDetailDto?,
    onClose: () -> Unit,
    onSaved: (ComplexeStructureDetailResponse) -> Unit,
) {
    val koin = getKoin()
    val client: EduApiClient = remember { koin.get<EduApiClient>() }
    val scope = rememberCoroutineScope()
    val creating = dto == null
    // The form is built from `dto` only on first composition because `remember` has no key. It is
    // passed as a MutableState so the sections can write edits into it.
    val form = remember { mutableStateOf(dto?.let { StructureForm.from(it) } ?: StructureForm()) }
    // Kept apart from the form and defaulting to true for creation. It is updated only from the
    // server's toggle response.
    var actif by remember { mutableStateOf(dto?.actif ?: true) }
    var saving by remember { mutableStateOf(false) }
    // The state objects themselves are handed to child composables so they can read and reset
    // them. The delegated vars are for use inside this function.
    val showErrorsState = remember { mutableStateOf(false) }
    var showErrors by showErrorsState
    val messageState = remember { mutableStateOf<String?>(null) }
    var message by messageState

    // Both errors and dirty are recomputed from the current form on every recomposition.
    // Validation depends on creating because some fields, such as code, are only shown when
    // creating.
    val errors = form.value.errors(creating)
    val dirty = form.value.hasChanges(dto)

    /** Valide puis enregistre. */
    fun save() {
        if (saving) return
        showErrors = true
        // Only a valid, changed form is sent. For example, an unchanged form sets the "no changes"
        // banner below. A changed but invalid form only reveals the field errors, because it is
        // dirty.
        if (errors.isEmpty() && dirty) {
            saving = true; message = null
            scope.launch {
                try {
                    // Passes the original dto, which is null when creating, together with the
                    // current form.
                    client.complexeStructureSave(dto, form.value)
                        .onSuccess { onSaved(it) }
                        .onFailure { message = it.message ?: "Enregistrement impossible. Réessayez." }
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so the coroutine stops when the scope is cancelled,
                    // while `finally` still clears `saving`.
                    throw e
                } finally { saving = false }
            }
            // Skips the "no changes" message once a request has been launched.
            return
        }
        if (!dirty) message = "Aucune modification à enregistrer."
    }

    /** Bascule le statut d'activation, enregistré immédiatement par le backend. */
    fun toggleActive() {
        // Toggling needs an existing id, so this does nothing while creating.
        val id = dto?.id ?: return
        if (saving) return
        saving = true; message = null
        scope.launch {
            try {
                client.complexeStructureToggle(id)
                    .onSuccess {
                        // Takes the status from the server response instead of flipping it
                        // locally. On failure the switch keeps its previous value.
                        actif = it.structure.actif
                        // The caller also gets the toggle response, so it sees the new status.
                        onSaved(it)
                    }
                    .onFailure { message = it.message ?: "Changement de statut impossible." }
            } catch (e: CancellationException) {
                throw e
            } finally { saving = false }
        }
    }

    EduScreenScaffold(
        title = if (creating) "Nouvelle école" else "Modifier l'école",
        onBack = { if (!saving) onClose() },
        subtitle = dto?.nom,
    ) {
        message?.let { EduBanner(it, tint = EduColors.red) }

        StructureEditIdentitySection(creating, form, errors, showErrorsState, messageState)
        ContactDirectionSection(form, errors, showErrorsState, messageState)
        ModulesSection(form, messageState)
        if (creating) {
            SeedSectionsCard(form)
        } else {
            // Statut d'activation (bascule immédiate vers le backend).
            FadeInUp(180) {
                EduCard {
                    EduSectionHeader("Statut")
                    CupertinoToggleRow(
                        title = "École active",
                        subtitle = "Désactiver une école la masque du sélecteur SuperAdmin et bloque la connexion de ses comptes sans la supprimer.",
                        value = actif,
                        onValueChange = { toggleActive() },
                    )
                }
            }
        }

        // Disabled while saving, and `save()` checks the same flag again.
        EduPrimaryButton(
            text = when {
                saving -> "Enregistrement…"
                creating -> "Créer l'école"
                else -> "Enregistrer"
            },
            onClick = { save() },
            enabled = !saving,
            loading = saving,
            leadingIcon = Icons.Filled.Save,
        )
    }
}

/** Champ texte du formulaire ; son erreur n'apparaît qu'après la première tentative d'enregistrement. */
@Composable
internal fun Field(
    errors: Map<String, String>,
    showErrors: MutableState<Boolean>,
    message: MutableState<String?>,
    label: String,
    key: String,
    value: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    onChange: (String) -> Unit,
) {
    // Errors are looked up by field key and hidden until `showErrors` is set by the first save
    // attempt.
    val error = errors[key]?.takeIf { showErrors.value }
    // Any edit also clears the banner message, so a stale server error disappears once the user
    // changes a field.
    OutlinedTextField(
        value = value,
        onValueChange = {
            onChange(it)
            message.value = null
        },
        label = { Text(label) },
        singleLine = true,
        isError = error != null,
        supportingText = error?.let { { Text(it) } },
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        shape = RoundedCornerShape(14.dp),
        colors = eduTextFieldColors(),
        modifier = Modifier.fillMaxWidth(),
    )
}

/** Convertit `#rrggbb` en couleur opaque ; couleur primaire si la valeur est invalide. */
internal fun parseColor(hex: String): Color {
    val clean = hex.removePrefix("#")
    // Pads and trims to six hex digits. For example, "#1d4ed8" parses to 0x1D4ED8. "abc" becomes
    // "000abc" rather than a shorthand expansion. "#ff1d4ed8" keeps only its last six digits, and
    // non-hex input gives null.
    val parsed = clean.padStart(6, '0').takeLast(6).toIntOrNull(16)
    // ORing with 0xFF000000 sets full alpha, so 0x1D4ED8 becomes the opaque ARGB 0xFF1D4ED8.
    return if (parsed != null) Color(0xFF000000.toInt() or parsed) else EduColors.primary
}

/**
 * Each call creates a new interaction source and passes no indication, so taps run `onClick`
 * without a ripple.
 */
internal fun Modifier.clickableNoRipple(onClick: () -> Unit): Modifier = this.then(
    Modifier.clickable(interactionSource = MutableInteractionSource(), indication = null, onClick = onClick),
)
