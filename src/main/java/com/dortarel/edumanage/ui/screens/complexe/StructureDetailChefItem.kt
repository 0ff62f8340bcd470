/*
 * Shows the structure's chef title and name together as one small, muted line of text inside a
 * lazy list item.
 */
package com.dortarel.edumanage.ui.screens.complexe

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.data.network.ComplexeStructureDetailResponse
import com.dortarel.edumanage.ui.theme.EduColors

@Composable
internal fun LazyItemScope.StructureDetailChefItem(response: ComplexeStructureDetailResponse) {
        // trim strips spaces at both ends of the joined text, such as the separating space when
        // the title or the name is blank.
        Text(
            text = "${response.structure.chefTitre} ${response.structure.chefNom}".trim(),
            color = EduColors.textMuted,
            fontSize = 12.sp
        )
}
