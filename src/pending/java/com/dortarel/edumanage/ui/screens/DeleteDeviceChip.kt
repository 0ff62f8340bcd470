/*
 * Renders a red chip that is never shown as selected and passes each tap straight to the caller's
 * delete callback; it deletes nothing itself.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dortarel.edumanage.ui.components.EduChip
import com.dortarel.edumanage.ui.theme.EduColors

@Composable
private fun LazyItemScope.DeleteDeviceChip(onDelete: () -> Unit) {
    EduChip(label = "Supprimer", selected = false, color = EduColors.red, onClick = onDelete)
}
