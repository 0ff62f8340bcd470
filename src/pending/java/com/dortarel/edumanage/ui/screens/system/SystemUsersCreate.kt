/*
 * Sends the create-user form through the API and writes the outcome to feedback; on success it
 * sets creating to false, clears the text fields except the role and increments refreshTick.
 */
package com.dortarel.edumanage.ui.screens.system

import androidx.compose.runtime.MutableState

import com.dortarel.edumanage.data.network.EduApiClient

private suspend fun createUser(
    api: EduApiClient,
    formUser: MutableState<String>,
    formPassword: MutableState<String>,
    formRole: MutableState<String>,
    formDisplay: MutableState<String>,
    creating: MutableState<Boolean>,
    refreshTick: MutableState<Int>,
    feedback: MutableState<String>,
) {
    // A blank display name falls back to the trimmed username, e.g. "  bob " gives "bob"; the
    // password is sent untrimmed.
    val res = api.systemCreateUser(
        username = formUser.value.trim(),
        password = formPassword.value,
        role = formRole.value,
        displayName = formDisplay.value.trim().ifBlank { formUser.value.trim() },
    )
    if (res.isSuccess) {
        creating.value = false
        formUser.value = ""; formDisplay.value = ""; formPassword.value = ""
        refreshTick.value++
        feedback.value = "Utilisateur créé avec succès."
    } else {
        feedback.value = "Création impossible: ${res.exceptionOrNull()?.message ?: "erreur"}"
    }
}
