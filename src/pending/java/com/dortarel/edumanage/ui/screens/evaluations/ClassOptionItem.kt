/*
 * Draws one class option of a lazy list as a full-width EduCard padded by 14 dp. Each call gets
 * the item scope, the index into items, the composer and change flags, and may skip its body when
 * nothing changed. The click handler comes from classOptionClick, built from the option and the
 * three shared states, and is stored in the composer.
 */
package com.dortarel.edumanage.ui.screens.evaluations

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dortarel.edumanage.data.repository.ClassOption
import com.dortarel.edumanage.ui.components.EduCard

/** Élément de la [LazyColumn] des classes. */
class ClassOptionItem(
    private val items: List<ClassOption>,
    private val selectedClassState: MutableState<ClassOption?>,
    private val stepState: MutableState<Int>,
    private val selectedPeriodeState: MutableState<Int>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(p1: LazyItemScope, p2: Int, p3: Composer, p4: Int) {
        var dirty = p4
        // When bits 6 of p4 are clear, the composer is asked whether the scope changed, adding 4
        // if so and 2 if not; the index check below adds 32 or 16 the same way.
        if ((p4 and 6) == 0) {
            dirty = dirty or (if (p3.changed(p1)) 4 else 2)
        }
        if ((p4 and 0x30) == 0) {
            dirty = dirty or (if (p3.changed(p2)) 32 else 16)
        }
        // Mask 0x93 keeps bits 1, 2, 16 and 128, so the body is skipped only on 146: scope and
        // index unchanged, bit 128 set by the caller, bit 1 clear, and the composer allowing
        // skips.
        if ((dirty and 0x93) == 146 && p3.skipping) {
            p3.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                637721124, dirty, -1,
                "com.dortarel.edumanage.ui.components.uniqueItems.<anonymous> (SafeLazy.kt:28)"
            )
        }
        // Throws if p2 is outside items.
        val option = items[p2]
        p3.startReplaceGroup(935656541)
        val contentPadding = PaddingValues(14.dp)
        val modifier = Modifier.fillMaxWidth()
        p3.startReplaceGroup(-1224400529)
        val invalid = p3.changed(selectedClassState) or p3.changedInstance(option) or p3.changed(stepState)
        // Composer.Empty marks the first pass, when no handler is stored yet; afterwards the
        // stored one is reused unless class state, option or step state changed.
        var onClick = p3.rememberedValue()
        if (invalid || onClick === Composer.Empty) {
            onClick = classOptionClick(option, selectedClassState, selectedPeriodeState, stepState)
            p3.updateRememberedValue(onClick)
        }
        p3.endReplaceGroup()
        @Suppress("UNCHECKED_CAST")
        EduCard(
            modifier = modifier,
            contentPadding = contentPadding,
            onClick = onClick as () -> Unit,
            content = rememberComposableLambda(-244365723, true, classOptionContent(option), p3, 54),
            composer = p3
        )
        // Closes the group opened before the padding, keeping start and end calls paired.
        p3.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
