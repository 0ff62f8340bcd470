/*
 * Renders one chip per STRUCTURE_MODULES entry, lit when its key is in the form's module set; a
 * click flips that key's membership and writes back a fresh form copy.
 */
package com.dortarel.edumanage.ui.screens.complexe

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dortarel.edumanage.data.complexe.STRUCTURE_MODULES
import com.dortarel.edumanage.data.complexe.StructureForm
import com.dortarel.edumanage.ui.components.EduChip

/** Wrapping module chips; clicking one toggles the module. */
@Composable
internal fun FlowRowScope.ModuleChips(
    form: MutableState<StructureForm>,
    message: MutableState<String?>,
) {
    STRUCTURE_MODULES.forEach { (key, label) ->
        val selected = form.value.modules.contains(key)
        EduChip(
            text = label,
            isActive = selected,
            onClick = {
                form.value = form.value.copy(
                    modules = if (form.value.modules.contains(key)) form.value.modules - key
                    else form.value.modules + key,
                )
                message.value = null
            },
        )
    }
}
