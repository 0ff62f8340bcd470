/*
 * Adds two icon buttons to a row. The add button clears editId and sets editing to true. The
 * reload button passes scope and the shared loading, data and error states to reloadStructures, so
 * the list reloads into the same states the screen reads.
 */
package com.dortarel.edumanage.ui.screens.complexe

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dortarel.edumanage.data.network.ComplexeStructuresResponse
import com.dortarel.edumanage.data.network.EduApiClient
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun RowScope.ComplexeStructuresActions(
    scope: CoroutineScope,
    client: EduApiClient,
    editId: MutableState<Int?>,
    editing: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    data: MutableState<ComplexeStructuresResponse?>,
    error: MutableState<String?>,
) {
        // A null editId with editing set to true means a new structure rather than an edit, the
        // counterpart of onEdit on the structure card.
        val onClickAdd: () -> Unit = {
            editId.value = null
            editing.value = true
        }
        IconButton(
            onClick = onClickAdd,
            content = NouvelleEcoleAddIcon,
        )
        // The states are passed in as holders rather than values, so reloadStructures can write to
        // them.
        val onClickReload: () -> Unit = {
            reloadStructures(
                scope,
                loading,
                client,
                data,
                error
            )
        }
        IconButton(
            onClick = onClickReload,
            content = ActualiserRefreshIconA,
        )
}
