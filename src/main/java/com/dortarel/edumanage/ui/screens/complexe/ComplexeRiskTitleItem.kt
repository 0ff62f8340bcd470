/*
 * Shows the "Classes à risque" heading with a badge that counts classesARisque entries, such as
 * "3" for three classes or "0" when the list is empty.
 */
package com.dortarel.edumanage.ui.screens.complexe

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dortarel.edumanage.data.network.ComplexeDashboardResponse
import com.dortarel.edumanage.ui.components.EduSectionTitle

@Composable
internal fun LazyItemScope.ComplexeRiskTitleItem(d: ComplexeDashboardResponse) {
    EduSectionTitle(title = "Classes à risque", badge = "${d.classesARisque.size}")
}
