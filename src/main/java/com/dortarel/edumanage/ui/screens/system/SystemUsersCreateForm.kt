/*
 * Collects a login, display name, role and initial password into the caller's state and validates
 * them when the create chip is tapped. If they pass, it sends one create request in the caller's
 * coroutine scope. The outcome goes to feedback. On success the fields are reset and refreshTick
 * is bumped. The local sending flag is raised before launch and lowered when the result arrives,
 * which keeps requests from overlapping.
 */
package com.dortarel.edumanage.ui.screens.system

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.ui.components.EduChip
import com.dortarel.edumanage.ui.components.EduSectionTitle
import com.dortarel.edumanage.ui.theme.EduColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The caller owns every form field and flag here. This form only writes to them, and bumping
 * refreshTick is how a finished create is signalled outward. Its own flag is sending.
 */
@Composable
internal fun ColumnScope.SystemUsersCreateForm(
    scope: CoroutineScope,
    api: EduApiClient,
    formUser: MutableState<String>,
    formDisplay: MutableState<String>,
    formRole: MutableState<String>,
    formPassword: MutableState<String>,
    feedback: MutableState<String?>,
    creating: MutableState<Boolean>,
    refreshTick: MutableState<Int>,
) {
    // Set while a create request is in flight, so a second tap sends no duplicate.
    val sending = remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        EduSectionTitle(
            text = "Créer un compte",
        )
        OutlinedTextField(
            value = formUser.value,
            onValueChange = { formUser.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Identifiant de connexion") },
            singleLine = true,
        )
        OutlinedTextField(
            value = formDisplay.value,
            onValueChange = { formDisplay.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Nom affiché") },
            singleLine = true,
        )
        // A chip shows as selected only when formRole equals its text exactly. If formRole holds a
        // value outside these five, no chip is highlighted, but that value is still sent on
        // create.
        LazyRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            content = {
                items(listOf("admin", "teacher", "student", "parent", "secretary")) { role ->
                    EduChip(
                        text = role,
                        selected = formRole.value == role,
                        onClick = { formRole.value = role },
                    )
                }
            },
        )
        OutlinedTextField(
            value = formPassword.value,
            onValueChange = { formPassword.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Mot de passe initial") },
            singleLine = true,
        )
        EduChip(
            text = "Créer",
            selected = false,
            onClick = {
                // A login is required and the password needs at least 4 characters
                if (formUser.value.isBlank() || formPassword.value.length < 4) {
                    // A failed check only sets this message and sends nothing. isBlank treats a
                    // login of only spaces as missing. The length check counts raw characters, so
                    // "abc" fails and "abcd" passes.
                    feedback.value = "Identifiant requis et mot de passe >= 4 caractères."
                } else if (!sending.value) {
                    sending.value = true
                    scope.launch {
                        // The login and display name are trimmed, but the password is sent as
                        // typed. A blank display name falls back to the trimmed login. For
                        // example, a display of "  " and a login of " jdoe " sends "jdoe" for
                        // both.
                        val result = api.systemCreateUser(
                            username = formUser.value.trim(),
                            password = formPassword.value,
                            role = formRole.value,
                            displayName = formDisplay.value.trim().ifBlank { formUser.value.trim() },
                        )
                        // Both flags are cleared on either outcome, so the button works again
                        // after a failure.
                        sending.value = false
                        creating.value = false
                        feedback.value = if (result.isSuccess) "Compte créé." else "Échec de création."
                        // On failure the typed values stay, so the user can correct them and
                        // retry.
                        if (result.isSuccess) {
                            formUser.value = ""
                            formDisplay.value = ""
                            formPassword.value = ""
                            // Resets the role to "student" after each successful create, whatever
                            // role was chosen.
                            formRole.value = "student"
                            // Bumping the counter is the only signal this form gives the caller
                            // that a create succeeded.
                            refreshTick.value += 1
                        }
                    }
                }
            },
            accent = EduColors.green,
        )
    }
}
