package com.dortarel.edumanage.ui.screens.complexe

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.dortarel.edumanage.data.network.ComplexeSectionDetailResponse
import com.dortarel.edumanage.ui.components.EduSectionTitle

private class ComplexeSectionNiveauxTitle(
    private val response: ComplexeSectionDetailResponse,
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        // The count is the number of niveaux in the response, and "0" when the list is empty.
        EduSectionTitle("Niveaux", count = response.niveaux.size.toString())
    }
}
