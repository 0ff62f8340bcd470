/*
 * Holds a message and a flag and draws them with NativeNotice when called as an item of a lazy
 * list.
 */
package com.dortarel.edumanage.ui.screens.evaluator

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dortarel.edumanage.ui.native_.NativeNotice

/** Feedback notice shown as an item of the team list. */
internal class TeamNotice(
    private val message: String,
    private val flag: Boolean
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        NativeNotice(message, flag)
    }
}
