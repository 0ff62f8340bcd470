/*
 * Places the address editing fields under a "Contact et direction" form section.
 */
package com.dortarel.edumanage.ui.screens.complexe

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dortarel.edumanage.data.complexe.StructureForm
import com.dortarel.edumanage.ui.native_.NativeFormSection

/** Contact & direction form section. */
@Composable
internal fun ContactDirectionSection(
    form: MutableState<StructureForm>,
    errors: Map<String, String>,
    showErrors: MutableState<Boolean>,
    message: MutableState<String?>,
) {
    NativeFormSection(title = "Contact et direction") {
        // All four arguments pass straight through unchanged; this wrapper reads none of them
        // itself.
        StructureEditAddressSection(form, errors, showErrors, message)
    }
}
