package com.dortarel.edumanage.ui.screens.complexe

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.dortarel.edumanage.data.network.ComplexeStructureDto

// === Internal composable lambda classes ===
private class ComplexeStructureCardActions(
    private val onOpenStructure: (Int) -> Unit,
    private val editId: MutableState<Int?>,
    private val editing: MutableState<Boolean>,
) : Function3<ComplexeStructureDto, Composer?, Int, Unit> {
    override fun invoke(
        st: ComplexeStructureDto,
        p2: Composer?,
        p3: Int,
    ) {
        // A card tap only forwards the id to the caller's callback and touches no shared state.
        val onClick: () -> Unit = { openStructure(onOpenStructure, st) }
        // Records this structure's id before opening the editor. The toolbar add button leaves
        // editId null instead.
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
}
