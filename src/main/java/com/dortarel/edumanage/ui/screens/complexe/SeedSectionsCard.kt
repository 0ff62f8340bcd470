/*
 * Wraps the seed-sections switch row in a card whose content scope supplies the ColumnScope
 * receiver that SeedSectionsRow requires.
 */
package com.dortarel.edumanage.ui.screens.complexe

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dortarel.edumanage.data.complexe.StructureForm
import com.dortarel.edumanage.ui.components.EduCard

/** Bootstrap toggle card. */
@Composable
internal fun SeedSectionsCard(form: MutableState<StructureForm>) {
    EduCard {
        SeedSectionsRow(form)
    }
}
