/*
 * Titles the module chips and hint as the active-modules part of the form; form and message pass
 * through to ModulesContent, which holds the toggle logic.
 */
package com.dortarel.edumanage.ui.screens.complexe

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dortarel.edumanage.data.complexe.StructureForm
import com.dortarel.edumanage.ui.native_.NativeFormSection

/** Active modules form section. */
@Composable
internal fun ModulesSection(
    form: MutableState<StructureForm>,
    message: MutableState<String?>,
) {
    NativeFormSection(title = "Modules activés") {
        ModulesContent(form, message)
    }
}
