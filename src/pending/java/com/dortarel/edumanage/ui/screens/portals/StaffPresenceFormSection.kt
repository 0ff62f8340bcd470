/*
 * Renders the absence declaration inputs from state objects the caller owns. The typed reason
 * lives in motif, and sending passes every shared state to staffPresenceScreenAct together with
 * the "declarer_absence" action key.
 */
package com.dortarel.edumanage.ui.screens.portals

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.EditNote
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.ui.native_.NativeButton
import com.dortarel.edumanage.ui.native_.NativeField
import kotlinx.coroutines.CoroutineScope

/** Absence declaration form: a reason field and a send button that is enabled once a reason is typed. */
internal class StaffPresenceFormSection(
    private val scope: CoroutineScope,
    private val api: EduApiClient,
    private val motif: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val info: MutableState<String>,
    private val declaring: MutableState<Boolean>,
    private val reload: MutableState<Int>,
    private val error: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        val motiveVal = this.motif.value
        NativeField(motiveVal, { this.motif.value = it }, "Motif de l'absence", Icons.Rounded.EditNote)
        // Remembered per scope and api, so recompositions reuse one lambda. It captures the state
        // objects rather than their values, so a click uses whatever they hold at that moment.
        val onSendAction: () -> Unit = remember(this.scope, this.api) { { staffPresenceScreenAct(this.scope, this.busy, this.info, this.api, this.motif, this.declaring, this.reload, this.error, "declarer_absence") } }
        // A reason made only of spaces keeps the button disabled, and busy drives its loading
        // state.
        NativeButton("Envoyer la déclaration", onSendAction, enabled = motiveVal.isNotBlank(), loading = this.busy.value)
    }
}
