/*
 * Shows the Sections heading, with the number of sections in the response as its count.
 */
package com.dortarel.edumanage.ui.screens.complexe

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dortarel.edumanage.data.network.ComplexeStructureDetailResponse
import com.dortarel.edumanage.ui.components.EduSectionTitle

@Composable
internal fun LazyItemScope.StructureDetailSectionsTitleItem(response: ComplexeStructureDetailResponse) {
        // The count is the list size turned into text, so an empty list shows 0.
        EduSectionTitle(
            title = "Sections",
            count = "${response.sections.size}"
        )
}
