/*
 * Renders a clickable card that leads to the structures view: tapping it calls onOpenStructures,
 * which the caller supplies. The row holds an icon badge in the info colour, a title, a subtitle
 * describing the complexe → schools → sections → classes hierarchy, and a trailing arrow.
 */
package com.dortarel.edumanage.ui.screens.complexe

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.AccountTree
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dortarel.edumanage.ui.components.EduCard
import com.dortarel.edumanage.ui.components.ListItemRow
import com.dortarel.edumanage.ui.theme.EduColors

@Composable
internal fun LazyItemScope.ComplexeStructuresItem(onOpenStructures: () -> Unit) {
    EduCard(
        contentPadding = PaddingValues(16.dp),
        onClick = onOpenStructures,
    ) {
        ListItemRow(
            leading = {
                Surface(
                    shape = RoundedCornerShape(14.dp),
                    color = EduColors.Info.copy(alpha = 0.15f),
                ) {
                    Icon(
                        Icons.Filled.AccountTree,
                        contentDescription = null,
                        modifier = Modifier.padding(12.dp),
                        tint = EduColors.Info,
                    )
                }
            },
            title = "Voir les structures",
            subtitle = "Hiérarchie complexe → écoles → sections → classes",
            trailing = {
                Icon(
                    Icons.AutoMirrored.Filled.ArrowForward,
                    contentDescription = null,
                    tint = EduColors.MutedForeground,
                    modifier = Modifier.size(18.dp),
                )
            },
        )
    }
}
