/*
 * Shows one structure as a StructureCard and wires its callbacks: a tap hands the structure's id
 * to onOpenStructure through openStructure, and edit puts that id into editId and sets editing to
 * true.
 */
package com.dortarel.edumanage.ui.screens.complexe

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dortarel.edumanage.data.network.ComplexeStructureDto

@Composable
internal fun ComplexeStructureCardActions(
    st: ComplexeStructureDto,
    onOpenStructure: (Int) -> Unit,
    editId: MutableState<Int?>,
    editing: MutableState<Boolean>,
) {
        val onClick: () -> Unit = { openStructure(onOpenStructure, st) }
        // A non-null editId together with editing set to true marks an edit of this existing
        // structure, unlike the add action, which clears editId.
        val onEdit: () -> Unit = {
            val curr = st.id
            editId.value = curr
            editing.value = true
        }
        StructureCard(
            structure = st,
            onClick = onClick,
            onEdit = onEdit,
        )
}

private fun openStructure(
    onOpenStructure: (Int) -> Unit,
    st: ComplexeStructureDto,
) {
    val curr = st.id
    onOpenStructure(curr)
}
