package com.dortarel.edumanage.ui.screens.complexe

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.dortarel.edumanage.data.network.ComplexeStructuresResponse
import com.dortarel.edumanage.data.network.EduApiClient
import kotlinx.coroutines.CoroutineScope

private class ComplexeStructuresActions(
    private val scope: CoroutineScope,
    private val client: EduApiClient,
    private val editId: MutableState<Int?>,
    private val editing: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val data: MutableState<ComplexeStructuresResponse?>,
    private val error: MutableState<String?>,
) : Function3<RowScope, Composer?, Int, Unit> {
    override fun invoke(
        p1: RowScope,
        p2: Composer?,
        p3: Int,
    ) {
        // A null editId with editing true means adding a new structure. Card edits set a real id
        // instead, so both values must be set together.
        val onClickAdd: () -> Unit = {
            editId.value = null
            editing.value = true
        }
        IconButton(
            onClick = onClickAdd,
            content = ComposableSingletonsComplexeScreens.getLambda1030072614(),
        )
        // Reload hands all shared state to reloadStructures, which owns the loading, data and
        // error updates. The click itself changes nothing here.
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
            content = ComposableSingletonsComplexeScreens.getLambda937619229(),
        )
    }
}
