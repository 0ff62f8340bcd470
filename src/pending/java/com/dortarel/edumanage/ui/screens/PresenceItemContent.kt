/*
 * Draws one attendance row of a lazy student list. It takes the student at the item index and
 * reads the current status, defaulting to PRESENT, and the motif from the shared snapshot maps. It
 * hands PresenceStudentRow two callbacks that write the chosen values back into those maps under
 * the student's matricule. Both callbacks are remembered and are rebuilt only when their map or
 * the student instance changes. Because the maps are snapshot state, each write recomposes the
 * row.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.dortarel.edumanage.data.repository.Student

class PresenceItemContent(
    private val items: List<Student>,
    private val statuses: SnapshotStateMap<String, String>,
    private val motifs: SnapshotStateMap<String, String>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(p1: LazyItemScope, p2: Int, p3: Composer, p4: Int) {
        var dirty = p4
        // When the incoming flags do not yet say whether the scope changed, 4 marks it as changed
        // and 2 as unchanged; the 0x30 test below does the same for the index, using 32 and 16.
        if ((p4 and 6) == 0) {
            dirty = dirty or (if (p3.changed(p1)) 4 else 2)
        }
        if ((p4 and 0x30) == 0) {
            dirty = dirty or (if (p3.changed(p2)) 32 else 16)
        }
        // Skips only when both arguments are unchanged and bit 0 is clear: 2 | 16 together with
        // bit 128 from p4 gives 146, and 146 and 0x93 equals 146, so the previous row is reused.
        if ((dirty and 0x93) == 146 && p3.skipping) {
            p3.skipToGroupEnd()
            return
        }

        if (isTraceInProgress()) {
            traceEventStart(
                637721124,
                dirty,
                -1,
                "com.dortarel.edumanage.ui.components.uniqueItems.<anonymous> (SafeLazy.kt:28)"
            )
        }
        // An index outside items throws IndexOutOfBoundsException.
        val student = items[p2]
        p3!!.startReplaceGroup(-2051158788)
        var selected = statuses[student.matricule] ?: "PRESENT"
        var motif = motifs[student.matricule] ?: ""

        p3!!.startReplaceGroup(-1633490746)
        val statuses1 = statuses
        val student1 = student
        var p21 = p3!!.changed(statuses1) or p3!!.changedInstance(student1)
        var value = p3!!.rememberedValue()
        // Empty means nothing has been remembered yet, as on the first composition, so the lambda
        // is created even though nothing has changed.
        if (p21 || value === Composer.Companion.Empty) {
            run {
                val student2 = student
                val statuses2 = statuses
                // Stores the chosen status under this student's matricule, which saveRoster later
                // reads.
                val value2 = { s: String -> statuses2[student2.matricule] = s }
                p3!!.updateRememberedValue(value2)
                value = value2
            }
        }
        val onChosenChange = value as (String) -> Unit
        p3!!.endReplaceGroup()
        p3!!.startReplaceGroup(-1633490746)
        val motifs1 = motifs
        val student3 = student
        p21 = p3!!.changed(motifs1) or p3!!.changedInstance(student3)
        value = p3!!.rememberedValue()
        if (p21 || value === Composer.Companion.Empty) {
            run {
                val student4 = student
                val motifs2 = motifs
                val value3 = { s: String -> motifs2[student4.matricule] = s }
                p3!!.updateRememberedValue(value3)
                value = value3
            }
        }
        val onMotifChange = value as (String) -> Unit
        p3!!.endReplaceGroup()
        PresenceStudentRow(student, selected, motif, onChosenChange, onMotifChange, p3!!, 0)
        p3!!.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
