package com.dortarel.edumanage.ui.screens.discipline

import androidx.compose.runtime.MutableState
import com.dortarel.edumanage.data.network.DisciplineConvocationDto
import com.dortarel.edumanage.data.network.EduApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
private fun setStatut(scope: CoroutineScope, busyId: MutableState<Int>, client: EduApiClient, message: MutableState<String>, refresh: MutableState<Int>, id: Int, statut: String) {
    if (readBusyId(busyId) != 0) return
    // Set before launching, so a second tap that arrives before the coroutine runs already returns
    // early.
    setBusyId(busyId, id)
    scope.launch {
        // Only success sets the message; on failure it keeps its previous text.
        client.disciplineConvocationStatus(id, statut).onSuccess {
            setMessage(message, "Statut mis à jour.")
        }
        // Cleared whether or not the call succeeded, so a failed update never blocks later taps.
        setBusyId(busyId, 0)
        // Bumped after every attempt, success or failure, so the list refreshes either way.
        setRefreshCount(refresh, readRefreshCount(refresh) + 1)
    }
}
