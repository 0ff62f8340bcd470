/*
 * Draws one student row per lazy-list index inside a fade-up animation, with a remembered callback
 * that opens that student's dossier.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.dortarel.edumanage.data.repository.Student
import com.dortarel.edumanage.ui.components.FadeInUp

class StudentItemsContent(
    private val items: List<Student>,
    private val onOpenDossier: (Student) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must fall within items.
        val item = items[index]
        // Staggered entry animation; the delay stops growing after the tenth row.
        FadeInUp(delayMillis = index.coerceAtMost(10) * 35) {
            // The click lambda is rebuilt only when the callback or the student changes.
            StudentListRow(item, remember(onOpenDossier, item) { { onOpenDossier(item) } })
        }
    }
}
