/*
 * Builds the sync screen's state by recombining the engine status, the session revision, a local
 * launch flag and the last action error, and queries the engine's counts and operations on
 * Dispatchers.Default for each emission. synchronize sets the flag and the error, which feed back
 * into that combine. Sharing stops five seconds after the last subscriber leaves.
 */
package com.dortarel.edumanage.ui.screens.sync

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.dortarel.edumanage.data.network.userFacingMessage
import com.dortarel.edumanage.data.prefs.AppPreferences
import com.dortarel.edumanage.data.sync.SyncEngine
import com.dortarel.edumanage.data.sync.SyncEntities
import com.dortarel.edumanage.data.sync.SyncState

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

class SyncCenterViewModel(
    private val engine: SyncEngine,
    prefs: AppPreferences,
) : ViewModel() {
    /**
     * Set by synchronize until its coroutine ends, so the screen shows busy and repeat taps are
     * ignored before the engine itself reports running.
     */
    private val starting = MutableStateFlow(false)
    /**
     * Holds the last failure message from synchronize. It is cleared on each new attempt and
     * replaces the error of the displayed status.
     */
    private val actionError = MutableStateFlow<String?>(null)
    val state: StateFlow<SyncCenterUiState> = combine(
        engine.state,
        prefs.sessionRevision,
        starting,
        actionError,
    ) { current, revision, launching, error ->
        withContext(Dispatchers.Default) {
            val dataContext = engine.dataContext
            // Status of another data context is dropped; an action error still gets shown.
            val sync = current.takeIf { it.context == dataContext }
                .let { base -> error?.let { (base ?: SyncState(context = dataContext)).copy(error = it) } ?: base }
            val state = SyncCenterUiState(
                context = dataContext,
                sync = sync,
                busy = launching || current.running,
                loading = false,
                pending = engine.pendingCount(),
                unassigned = engine.unassignedCount(),
                operations = engine.operations(),
            )
            // Context and revision are checked again after the engine queries, so a session change
            // made during those queries is caught.
            if (dataContext == engine.dataContext && revision == prefs.sessionRevision.value) {
                state
            } else {
                // A logout/login raced this calculation.
                // Never merge status from one account with operations from another.
                SyncCenterUiState(loading = false)
            }
        }
    }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), SyncCenterUiState())

    fun synchronize(operationId: Long? = null) {
        // Either flag means a run is already underway, so a second call returns without starting
        // anything.
        if (starting.value || engine.state.value.running) return
        starting.value = true
        actionError.value = null
        viewModelScope.launch {
            try {
                // When an id is given, retryOperation runs before the full sync of all entities,
                // and a failure there skips the sync.
                if (operationId != null) engine.retryOperation(operationId)
                engine.sync(SyncEntities.ALL)
            } catch (error: CancellationException) {
                // Rethrown so that cancelling viewModelScope is never shown as an error.
                throw error
            } catch (error: Exception) {
                actionError.value = error.userFacingMessage()
            } finally {
                starting.value = false
            }
        }
    }
}
